/*
 * Reads the install referrer once the referrer client finishes connecting and stores it as a query
 * string in Tools.referrerUrl. The client is passed in and closed in the finally block whether or
 * not the read succeeds. Only the OK response is handled; any other code leaves Tools.referrerUrl
 * unchanged.
 * Such a code still closes the client at once, as there is nothing to read.
 */
package com.milavia.quimera.tools

import android.os.RemoteException
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails

class FetchReferrerListener(
		private val referrerClient: InstallReferrerClient
) : InstallReferrerStateListener {

	override fun onInstallReferrerSetupFinished(responseCode: Int) {

		when (responseCode) {
			InstallReferrerClient.InstallReferrerResponse.OK -> {
				try {
					val referrerResponse: ReferrerDetails = referrerClient.installReferrer

					var referrer = ""
					// If a getter throws partway through, the catch keeps the prefix built so far,
					// so Tools.referrerUrl may get a partial query or an empty string.
					try {
						// For example, a referrer of a=b, timestamps 10, 11, 12 and 13, and
						// version 2 give
						// ?a=b&referrerClickTimestampSeconds=10&referrerClickTimestampServerSeconds=11&installBeginTimestampSeconds=12&installBeginTimestampServerSeconds=13&installVersion=2.
						referrer = "?" + referrerResponse.installReferrer
						referrer += "&referrerClickTimestampSeconds=" + referrerResponse.referrerClickTimestampSeconds
						referrer += "&referrerClickTimestampServerSeconds=" + referrerResponse.referrerClickTimestampServerSeconds
						referrer += "&installBeginTimestampSeconds=" + referrerResponse.installBeginTimestampSeconds
						referrer += "&installBeginTimestampServerSeconds=" + referrerResponse.installBeginTimestampServerSeconds
						referrer += "&installVersion=" + referrerResponse.installVersion
					} catch (e: Exception) {
						Log.logErrorMsg("Exception recovering install referrer", e)
						Error.sendToCrashlytics("Exception recovering install referrer", e)
					}

					Tools.referrerUrl = referrer
					Log.logGeneralMsg("GCLID OK -> ${Tools.referrerUrl}")

				} catch (e: RemoteException) {
					e.printStackTrace()
					Tools.referrerUrl = "-"
				} finally {
					// Disconnecting INSTALL REFERRER CLIENT
					referrerClient.endConnection()
				}
			}
			else -> referrerClient.endConnection()
		}
	}

	override fun onInstallReferrerServiceDisconnected() {
		// Like every response but OK, a dropped connection leaves Tools.referrerUrl unchanged.
	}


}
