package com.welmevex.utils;

import android.util.Log;

/**
 * Log output of the app, written only in a debuggable build (Constants.DEBUG).
 */
public class LogUtils {

    private static final String TAG = "parents";

    public static void e(String msg) {
        if (Constants.DEBUG) {
            Log.e(TAG, String.valueOf(msg));
        }
    }

    public static void i(String msg) {
        if (Constants.DEBUG) {
            Log.i(TAG, String.valueOf(msg));
        }
    }
}
