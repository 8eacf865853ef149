/*
 * Writes the tools' messages to the Android log under one tag; an error message carries its exception.
 */
package com.milavia.quimera.tools

object Log {

	private const val TAG = "Quimera"

	fun logGeneralMsg(msg: String) {
		android.util.Log.d(TAG, msg)
	}

	fun logErrorMsg(msg: String, e: Exception) {
		android.util.Log.e(TAG, msg, e)
	}
}
