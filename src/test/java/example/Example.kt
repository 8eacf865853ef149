/*
 * The example: does the caller's and the device's part for every job, on values of its own, and
 * prints each result. Run with `mvn -q test -Dtest=Example` (the test command's includes skip it).
 */
package example

import android.content.Context
import android.os.Looper
import com.android.installreferrer.api.InstallReferrerClient
import com.lansario.utilities.NetworkClient
import com.milavia.quimera.tools.FetchReferrerListener
import com.milavia.quimera.tools.GoogleAdsReferrerListener
import com.milavia.quimera.tools.Tools
import crashserver.CrashReportServer
import kotlin.jvm.internal.Ref
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import playstore.InstallReferrerService
import playstore.registerPlayStore

@RunWith(RobolectricTestRunner::class)
class Example {

	@Test
	fun run() {
		val app = RuntimeEnvironment.getApplication()

		// Crash reports and app settings, against the crash-report server stand-in.
		val server = CrashReportServer()
		server.putSetting("example-app", "1500;crash=on")
		server.routeHttpsHere()
		val prefs = app.getSharedPreferences("example", Context.MODE_PRIVATE)
		prefs.edit().putString("appId", "example-app").putString("appVersion", "1.17.0")
				.putString("deviceModel", "Pixel 8").putString("osVersion", "15").commit()
		val client = NetworkClient(app)
		println("connected: " + client.isConnected())
		println("isInteger(\"-12\"): " + client.isInteger("-12") + ", isInteger(\"+12\"): " + client.isInteger("+12"))
		println("getAppSetting: " + client.getAppSetting(prefs))
		println("anr_watch_time: " + prefs.getLong("anr_watch_time", -1))
		server.putSetting("example-app", "2400;crash=on")
		println("postErrorLog: " + client.postErrorLog(prefs, "NullPointerException in Level3", "2026-12-16 20:00:00",
				"UTC", "Exception", "Level3", "3", "1,2,3", 7, 1200L, 300L))
		println("anr_watch_time: " + prefs.getLong("anr_watch_time", -1))
		println("server kept: " + server.reports("example-app"))
		server.stop()

		// Install referrer, through the real client bound to the Play Store stand-in.
		registerPlayStore(app, InstallReferrerService("utm_source=example&gclid=abc123", 1765900000, 1765900001,
				1765900060, 1765900061, "1.17.0"))
		val fetchClient = InstallReferrerClient.newBuilder(app).build()
		fetchClient.startConnection(FetchReferrerListener(fetchClient))
		shadowOf(Looper.getMainLooper()).idle()
		println("Tools.referrerUrl: " + Tools.referrerUrl)

		val clientRef = Ref.ObjectRef<InstallReferrerClient>()
		val gclidRef = Ref.ObjectRef<String>()
		clientRef.element = InstallReferrerClient.newBuilder(app).build()
		clientRef.element.startConnection(GoogleAdsReferrerListener(clientRef, gclidRef))
		shadowOf(Looper.getMainLooper()).idle()
		println("gclidRef: " + gclidRef.element)
	}
}
