/*
 * Builds a query string from the install referrer and hands it back through a shared
 * Ref.ObjectRef, so the code that started the connection reads the result from gclidRef.element
 * after this callback runs. The client also comes through a ref, and referrerClientRef.element
 * must be set before the OK callback fires. Failure states go into the same ref as single-digit
 * strings, so a reader can tell them apart from a result by its leading "?".
 */
package com.milavia.quimera.tools

import android.os.RemoteException
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import kotlin.jvm.internal.Ref

class GoogleAdsReferrerListener(
		private val referrerClientRef: Ref.ObjectRef<InstallReferrerClient>,
		private val gclidRef: Ref.ObjectRef<String>
) : InstallReferrerStateListener {

	override fun onInstallReferrerSetupFinished(responseCode: Int) {

		when (responseCode) {
			InstallReferrerClient.InstallReferrerResponse.OK -> {
				try {
					// Connection established.
					val referrerResponse: ReferrerDetails = referrerClientRef.element.installReferrer

					// For example, referrer a=b gives
					// "?installReferrer=a=b&referrerClickTimestampSeconds=…", with the timestamp and
					// version fields appended in this fixed order.
					var referrer = "?installReferrer="
					referrer += referrerResponse.installReferrer
					referrer += "&referrerClickTimestampSeconds=" + referrerResponse.referrerClickTimestampSeconds
					referrer += "&referrerClickTimestampServerSeconds=" + referrerResponse.referrerClickTimestampServerSeconds
					referrer += "&installBeginTimestampSeconds=" + referrerResponse.installBeginTimestampSeconds
					referrer += "&installBeginTimestampServerSeconds=" + referrerResponse.installBeginTimestampServerSeconds
					referrer += "&installVersion=" + referrerResponse.installVersion

					Log.logGeneralMsg("GCLID OK -> $referrer")
					gclidRef.element = referrer
				} catch (e: RemoteException) {
					// The service failed or died while the details were read: "3", as for any other code.
					e.printStackTrace()
					gclidRef.element = "3"
				}
			}

			// Each non-OK response stores its own digit: "2" for SERVICE_UNAVAILABLE, "1" for
			// FEATURE_NOT_SUPPORTED and "3" for any other code.
			InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
				Log.logGeneralMsg("GCLID SERVICE_UNAVAILABLE")
				gclidRef.element = "2"
			}
			InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
				Log.logGeneralMsg("GCLID FEATURE_NOT_SUPPORTED")
				gclidRef.element = "1"
			}
			else -> {
				Log.logGeneralMsg("GCLID -- SOMETHING WHEN WRONG")
				gclidRef.element = "3"
			}
		}
	}

	/**
	 * A disconnect stores "4" and overwrites any query string an earlier OK callback stored.
	 */
	override fun onInstallReferrerServiceDisconnected() {
		gclidRef.element = "4"
	}
}
