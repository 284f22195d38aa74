package com.google.firebase.crash;

import android.util.Log;

/**
 * Stand-in for the crash reporting service, which is not served: messages and reports go to the log.
 */
public class FirebaseCrash {
    public static void logcat(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }

    public static void report(Throwable throwable) {
        Log.e("FirebaseCrash", "reported", throwable);
    }
}
