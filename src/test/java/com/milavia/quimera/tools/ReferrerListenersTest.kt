/*
 * Drives the real InstallReferrerClient against an InstallReferrerService binder registered by
 * registerPlayStore, idling the main looper so the queued connection callbacks run. Each test
 * checks what FetchReferrerListener leaves in Tools.referrerUrl, or what GoogleAdsReferrerListener
 * puts in its gclid reference, for a good reply and for each way the connection or request fails.
 */
package com.milavia.quimera.tools

import android.os.Bundle
import android.os.Looper
import android.os.RemoteException
import com.android.installreferrer.api.InstallReferrerClient
import kotlin.jvm.internal.Ref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import playstore.InstallReferrerService
import playstore.registerPlayStore

@RunWith(RobolectricTestRunner::class)
class ReferrerListenersTest {

	private val app = RuntimeEnvironment.getApplication()
	private val details = "&referrerClickTimestampSeconds=10&referrerClickTimestampServerSeconds=11" +
			"&installBeginTimestampSeconds=12&installBeginTimestampServerSeconds=13&installVersion=2"

	@Before
	fun resetReferrerUrl() {
		// A known value lets a test tell an untouched referrerUrl from one set to empty.
		Tools.referrerUrl = "before"
	}

	private fun playStore(service: InstallReferrerService = InstallReferrerService("a=b", 10, 11, 12, 13, "2")) =
			registerPlayStore(app, service)

	private val failingService = object : InstallReferrerService() {
		override fun c(request: Bundle): Bundle = throw RemoteException()
	}

	private fun client() = InstallReferrerClient.newBuilder(app).build()

	private fun fetch(): InstallReferrerClient {
		val client = client()
		client.startConnection(FetchReferrerListener(client))
		// The listener runs from the main looper; without idling, no result would be set yet.
		shadowOf(Looper.getMainLooper()).idle()
		return client
	}

	private fun googleAds(client: InstallReferrerClient = client()): Ref.ObjectRef<String> {
		val clientRef = Ref.ObjectRef<InstallReferrerClient>().apply { element = client }
		val gclidRef = Ref.ObjectRef<String>()
		client.startConnection(GoogleAdsReferrerListener(clientRef, gclidRef))
		shadowOf(Looper.getMainLooper()).idle()
		return gclidRef
	}

	/**
	 * registerPlayStore stops unbinding from calling onServiceDisconnected, so a disconnect is
	 * raised by hand on each bound connection.
	 */
	private fun disconnectService() =
			shadowOf(app).boundServiceConnections.forEach { it.onServiceDisconnected(InstallReferrerService.COMPONENT) }

	@Test
	fun googleAdsListenerPutsReferrerQueryInRef() {
		playStore()
		// The query is "?installReferrer=", the referrer, then the details suffix built from the
		// service's four timestamps and version.
		assertEquals("?installReferrer=a=b$details", googleAds().element)
	}

	@Test
	fun googleAdsListenerPutsEachFailureDigitInRef() {
		// No Play Store gives "1", an ended client "3", a disconnect after setup "4", a
		// RemoteException "3" and an unbindable service "2".
		assertEquals("1", googleAds().element)
		assertEquals("3", googleAds(client().apply { endConnection() }).element)

		playStore()
		val gclidRef = googleAds()
		disconnectService()
		assertEquals("4", gclidRef.element)

		playStore(failingService)
		assertEquals("3", googleAds().element)

		shadowOf(app).declareComponentUnbindable(InstallReferrerService.COMPONENT)
		assertEquals("2", googleAds().element)
	}

	@Test
	fun fetchListenerStoresReferrerQueryAndEndsConnection() {
		playStore()
		val client = fetch()
		// The stored query has no installReferrer= key, unlike the Ads listener's; isReady false
		// shows the listener ended the connection.
		assertEquals("?a=b$details", Tools.referrerUrl)
		assertFalse(client.isReady)
	}

	@Test
	fun fetchListenerGivesDashOnRemoteExceptionAndKeepsPrefixWhenGetterThrows() {
		playStore(failingService)
		fetch()
		assertEquals("-", Tools.referrerUrl)

		// No details: the first getter throws, so the prefix built so far is empty.
		playStore(InstallReferrerService())
		fetch()
		assertEquals("", Tools.referrerUrl)
		// recordException logs under that tag, so one NullPointerException entry means the failure
		// was recorded once.
		assertEquals(1, ShadowLog.getLogsForTag("FirebaseCrashlytics").count { it.throwable is NullPointerException })
	}

	@Test
	fun fetchListenerLeavesValueOnOtherResponsesAndDisconnect() {
		fetch()
		assertEquals("before", Tools.referrerUrl)

		playStore()
		val client = client()
		// The disconnect comes before the looper idles, so the listener sees only that and the
		// value stays.
		client.startConnection(FetchReferrerListener(client))
		disconnectService()
		assertEquals("before", Tools.referrerUrl)
	}
}
