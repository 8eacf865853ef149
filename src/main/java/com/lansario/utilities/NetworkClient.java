/*
 * Sends crash reports and settings requests to a remote server as form-style POST bodies, and
 * stores a watch time taken from the server's reply. postErrorLog and getAppSetting build a body
 * from SharedPreferences values and call arguments, then pass it to toNetworkPost, which checks
 * isConnected before writing the body and reading the whole reply as one string. Both then hand
 * the reply to saveSetting. saveSetting parses the first ';'-separated token and writes it back to
 * the same preferences under "anr_watch_time" only when it is a whole number above 800. The
 * Context is kept only to look up the connectivity service.
 */
package com.lansario.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

public class NetworkClient {

    /**
     * Base address; each request appends its own endpoint file name to it.
     */
    private final String URL = "https://crash-reports.example/wits/crash/";
    private Context mContext;
    public NetworkClient(Context context)
    {
        mContext =  context;
    }
    public boolean postErrorLog(SharedPreferences sharedPreferences, String error_log, String utcTime, String timeZone, String errorType,String sceneName, String loadedLevel, String unlockedLevels, int launchCount, long sessionTime, long sceneSessionTime) {

        boolean result = false;
        // Device fields come from preferences, with fallbacks such as "-1" or "_" when a key is
        // absent, and the call arguments follow. All twenty-nine values are form-encoded, the int
        // and long arguments as decimal text.
        String post_data = String.format(
                "&appId=%s" +
                        "&appVersion=%s" +
                        "&buildCode=%s"+
                        "&osVersion=%s"+
                        "&deviceModel=%s"+
                        "&manufacture=%s"+
                        "&deviceType=%s"+
                        "&osLocale=%s"+
                        "&uniqueDeviceId=%s"+

                        "&sysMemory=%s"+
                        "&processorCount=%s"+
                        "&processorType=%s"+

                        "&swidth=%s"+
                        "&sheight=%s"+
                        "&sdpi=%s"+


                        "&gDeviceName=%s"+
                        "&gDeviceVendor=%s"+
                        "&gMemory=%s"+
                        "&maxTextureSize=%s"+


                        "&error_log=%s"+
                        "&utcTime=%s"+
                        "&timeZone=%s"+

                        "&errorType=%s"+
                        "&sceneName=%s"+

                        "&launchCount=%s"+
                        "&sessionTime=%s"+
                        "&sceneSessionTime=%s" +
                        "&loadedLevel=%s" +
                        "&unlockedLevels=%s"

        , formEncode(sharedPreferences.getString("appId", "-1"),
                sharedPreferences.getString("appVersion", "Unknown"),
                sharedPreferences.getString("buildCode", "-1"),

                sharedPreferences.getString("osVersion", "-1"),
                sharedPreferences.getString("deviceModel", "-1"),
                sharedPreferences.getString("manufacture", "-1"),
                sharedPreferences.getString("deviceType", "-1"),
                sharedPreferences.getString("osLocale", "-1"),
                sharedPreferences.getString("uniqueDeviceId", "-1"),

                sharedPreferences.getString("sysMemory", "-1"),
                sharedPreferences.getString("processorCount", "-1"),
                sharedPreferences.getString("processorType", "-1"),

                sharedPreferences.getString("swidth", "-1"),
                sharedPreferences.getString("sheight", "-1"),
                sharedPreferences.getString("sdpi", "0.0"),

                sharedPreferences.getString("gDeviceName", "_"),
                sharedPreferences.getString("gDeviceVendor", "_"),
                sharedPreferences.getString("gMemory", "-1"),
                sharedPreferences.getString("maxTextureSize", "-1"),

                error_log, utcTime, timeZone, errorType, sceneName, launchCount, sessionTime, sceneSessionTime, loadedLevel, unlockedLevels
        ));
        try {
            // toNetworkPost throws when there is no usable network, so result stays false.
            String response = toNetworkPost(new URL(URL + "posterror.php"), post_data);
            Global.Log("ANRS", response);
            result = true;

            // This runs after result is set, so a failure while saving is caught below and the
            // method still returns true.
            saveSetting(sharedPreferences, response);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
    /**
     * Sends only appId. It returns false if the request fails, and true once any reply arrives,
     * even if saving that reply then fails.
     */
    public boolean getAppSetting(SharedPreferences sharedPreferences) {

        boolean result = false;
        String post_data = String.format("&appId=%s", formEncode(sharedPreferences.getString("appId", "-1")));
        String response;
        try {
            response = toNetworkPost(new URL(URL + "getAppSetting.php"), post_data);
            Global.Log("ANRS", response);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            // Without a reply there is nothing to save, so saveSetting is skipped.
            return result;
        }
        try {
            saveSetting(sharedPreferences, response);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Throws "No Network" before any connection is opened when isConnected is false.
     * UnknownHostException and FileNotFoundException are rethrown with their own messages, and
     * other I/O errors propagate unchanged.
     */
    public String toNetworkPost(URL url, String contentData) throws Exception {
        String response = "";
        if (!isConnected()) {
            throw new Exception("No Network");
        } else {
            HttpURLConnection conn = null;
            try {

                conn = (HttpURLConnection) url.openConnection();
                // This 20-second limit covers only connecting, not the later reads.
                conn.setConnectTimeout(20000);
                // Each later read has its own 20-second limit.
                conn.setReadTimeout(20000);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("USER-AGENT", "Mozilla/5.0");
                conn.setRequestProperty("ACCEPT-LANGUAGE", "en-US,en;0.5");

                // Send post request
                conn.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                // writeBytes keeps only the low byte of each char, so every character of the body
                // is sent as a single byte.
                wr.writeBytes(contentData);
                wr.flush();
                wr.close();

                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String inputLine;
                StringBuilder buffer = new StringBuilder();
                // readLine strips line endings, so a multi-line reply is joined with no separator;
                // for example "1500;x\nok" becomes "1500;xok".
                while ((inputLine = in.readLine()) != null) {
                    buffer.append(inputLine);
                }
                in.close();

                response = buffer.toString();
            } catch (UnknownHostException e) {
                throw new Exception("No Network, or slow network");
            } catch (FileNotFoundException e) {

                throw new Exception("Invalid URL.");
            } finally {
                // Releases the connection, and the reply stream with it, on every path.
                if (conn != null) conn.disconnect();
            }
        }

        return response;
    }

    /**
     * True only when the active network reports a cellular or Wi-Fi transport. Other transports,
     * or no active network (null capabilities), count as disconnected.
     */
    public boolean isConnected() {
        boolean connected = false;
        ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager != null) {
            NetworkCapabilities networkCapabilities = connManager.getNetworkCapabilities(connManager.getActiveNetwork());
            if (networkCapabilities != null &&
                    (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))) {
                connected = true;
            }
        }

        return connected;
    }

    private void saveSetting(SharedPreferences sharedPreferences, String response) {
        if (response != "" && response !="0") {
            // Only the first token matters. "1500;abc" stores 1500, "500;abc" stores nothing
            // because 500 is not above 800, and "abc;1500" stores nothing.
            StringTokenizer  token = new StringTokenizer(response,";");
            if(token.hasMoreTokens())
            {
                String anrWatchTime = token.nextToken();
                if(isInteger(anrWatchTime))
                {
                    // isInteger places no limit on length, so a digit string beyond the long range
                    // makes parseLong throw. The caller's try block catches that.
                    long _anrWatchTime = Long.parseLong(anrWatchTime);
                    if(_anrWatchTime > 800)
                    {
                        try {
                            // commit writes the preference synchronously, before the request
                            // method returns.
                            sharedPreferences.edit().putLong("anr_watch_time", _anrWatchTime).commit();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

    }

    /** Form-encodes each value as UTF-8, so '&', '=', '+', '%' and other text arrive as given. */
    private static Object[] formEncode(Object... values) {
        Object[] encoded = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            try {
                encoded[i] = URLEncoder.encode(String.valueOf(values[i]), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new AssertionError(e);
            }
        }
        return encoded;
    }

    public boolean isInteger(String input){
        return isInteger(input, 10);
    }
    /**
     * Accepts an optional leading '-' followed by at least one digit valid in the radix. "" and
     * "-" give false, "-12" gives true, and "+12" gives false.
     */
    public boolean isInteger(String s, int radix) {
        if(s.isEmpty()) return false;
        for(int i = 0; i < s.length(); i++) {
            if(i == 0 && s.charAt(i) == '-') {
                if(s.length() == 1) return false;
                else continue;
            }
            if(Character.digit(s.charAt(i),radix) < 0) return false;
        }
        return true;
    }

}
