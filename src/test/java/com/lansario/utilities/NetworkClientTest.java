/*
 * Runs NetworkClient under Robolectric against a CrashReportServer on the loopback address, with
 * https requests to the base address routed there. Each test seeds the preferences and the
 * server's settings line for appId "app", calls the client, then reads back the reports the server
 * kept and the anr_watch_time the client stored. The connectivity test swaps the active network's
 * capabilities to show which transports count as connected.
 */
package com.lansario.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import crashserver.CrashReportServer;
import java.net.URL;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class NetworkClientTest {

    private static final String BASE = "https://crash-reports.example/wits/crash/";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("test", Context.MODE_PRIVATE);
    private final NetworkClient client = new NetworkClient(app);
    private CrashReportServer server;

    @Before
    public void startServer() throws Exception {
        server = new CrashReportServer();
        // With this, the client's https requests to BASE reach this server's loopback port instead
        // of leaving the machine.
        server.routeHttpsHere();
        // The server files reports and looks up settings by the posted appId, so putSetting("app",
        // ...) and reports("app") see only requests carrying it.
        prefs.edit().putString("appId", "app").commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private boolean postErrorLog() {
        // The error text holds &, =, +, % and a non-ASCII letter; the server splits the body on &
        // and =, decodes + and %, and reads raw bytes as ISO-8859-1, so the report shows it
        // unchanged only if the client percent-encodes it as UTF-8.
        return client.postErrorLog(prefs, "a&b=c+d 50% é", "12:00", "UTC", "Exception", "Menu", "2", "1,2", 3, 40L, 5L);
    }

    private String post(String page, String body) {
        try {
            return client.toNetworkPost(new URL(page), body);
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    @Test
    public void postErrorLogSendsPreferencesAndArgumentsAndStoresWatchTime() {
        prefs.edit().putString("deviceModel", "Pixel 8").commit();
        server.putSetting("app", "1500;x");

        assertTrue(postErrorLog());

        // The reply "1500;x" has 1500 as its first token, above 800, so it is stored as a long.
        assertEquals(1500L, prefs.getLong("anr_watch_time", -1));
        // Only appId and deviceModel are set in the preferences, so the other device fields show
        // the defaults the client posts (Unknown, -1, 0.0, _); the last fields carry the
        // arguments, e.g. launchCount=3, sessionTime=40.
        assertEquals("[{appId=app, appVersion=Unknown, buildCode=-1, osVersion=-1, deviceModel=Pixel 8, "
                + "manufacture=-1, deviceType=-1, osLocale=-1, uniqueDeviceId=-1, sysMemory=-1, processorCount=-1, "
                + "processorType=-1, swidth=-1, sheight=-1, sdpi=0.0, gDeviceName=_, gDeviceVendor=_, gMemory=-1, "
                + "maxTextureSize=-1, error_log=a&b=c+d 50% é, utcTime=12:00, timeZone=UTC, errorType=Exception, sceneName=Menu, "
                + "launchCount=3, sessionTime=40, sceneSessionTime=5, loadedLevel=2, unlockedLevels=1,2}]",
                server.reports("app").toString());
    }

    @Test
    public void getAppSettingStoresWatchTimeAndIsFalseWithoutReply() {
        server.putSetting("app", "2000;y");
        assertTrue(client.getAppSetting(prefs));
        assertEquals(2000L, prefs.getLong("anr_watch_time", -1));
        assertTrue(server.reports("app").isEmpty());

        server.stop();
        assertFalse(client.getAppSetting(prefs));
    }

    @Test
    public void watchTimeIsStoredOnlyWhenFirstTokenIsWholeNumberAbove800() {
        // 800 is not above 800, and "abc" is no whole number even though the next token is, so
        // neither reply stores a watch time while getAppSetting still returns true.
        for (String reply : new String[] {"800;x", "abc;1500"}) {
            server.putSetting("app", reply);
            assertTrue(reply, client.getAppSetting(prefs));
            assertFalse(reply, prefs.contains("anr_watch_time"));
        }
        // Twenty digits exceed a long's maximum of about 9.2e18, so nothing is stored, yet
        // postErrorLog still reports success.
        server.putSetting("app", "99999999999999999999;x");
        assertTrue(postErrorLog());
        assertFalse(prefs.contains("anr_watch_time"));
    }

    @Test
    public void toNetworkPostJoinsReplyLinesAndNamesItsFailures() {
        server.putSetting("app", "1500;x\nok");
        // The two reply lines "1500;x" and "ok" come back joined with nothing between them.
        assertEquals("1500;xok", post(BASE + "getAppSetting.php", "&appId=app"));
        // The server answers 404 for unknown pages; the reserved .invalid host never resolves.
        assertEquals("Invalid URL.", post(BASE + "missing.php", ""));
        assertEquals("No Network, or slow network", post("http://no-such-host.invalid/", ""));
    }

    @Test
    public void onlyCellularOrWifiCountsAsConnected() {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        assertTrue(client.isConnected());

        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // Capabilities with no transport make the client report no connection, so postErrorLog
        // sends nothing and toNetworkPost fails with "No Network".
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
        assertFalse(client.isConnected());
        assertFalse(postErrorLog());
        assertTrue(server.reports("app").isEmpty());
        assertEquals("No Network", post(BASE + "posterror.php", ""));

        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        assertTrue(client.isConnected());

        shadowOf(manager).setDefaultNetworkActive(false);
        assertFalse(client.isConnected());
    }

    @Test
    public void isIntegerTakesAnOptionalMinusAndDigitsOfTheRadix() {
        assertFalse(client.isInteger(""));
        assertFalse(client.isInteger("-"));
        assertTrue(client.isInteger("-12"));
        assertFalse(client.isInteger("+12"));
        assertFalse(client.isInteger("1a"));
        assertTrue(client.isInteger("1a", 16));
    }
}
