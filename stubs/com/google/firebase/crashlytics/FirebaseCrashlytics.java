/*
 * Stand-in for Firebase Crashlytics, which no registry here serves: a plain class with only the
 * members that the project calls. It sends nothing; each message and exception goes to the Android
 * log under the tag "FirebaseCrashlytics".
 */
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String msg) {
        android.util.Log.i(TAG, msg);
    }

    public void recordException(Throwable throwable) {
        android.util.Log.e(TAG, "recorded exception", throwable);
    }
}
