// Stand-in for Capacitor's logger (the WebView bridge is not served as a library).
package com.getcapacitor;

import android.util.Log;

public class Logger {
    private static final String TAG = "Capacitor";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(String message, Throwable e) {
        Log.e(TAG, message, e);
    }
}
