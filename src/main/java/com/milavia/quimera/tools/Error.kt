/*
 * Reports a caught exception, with a message, to Firebase Crashlytics.
 */
package com.milavia.quimera.tools

import com.google.firebase.crashlytics.FirebaseCrashlytics

object Error {

	fun sendToCrashlytics(msg: String, e: Exception) {
		val crashlytics = FirebaseCrashlytics.getInstance()
		crashlytics.log(msg)
		crashlytics.recordException(e)
	}
}
