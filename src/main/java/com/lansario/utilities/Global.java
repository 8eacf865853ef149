package com.lansario.utilities;

/**
 * Helpers shared by the utilities; Log writes a message to the Android log under the given tag.
 */
public class Global {

    public static void Log(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }
}
