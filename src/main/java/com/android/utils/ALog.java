/*
 * Sends messages to android.util.Log at debug, info or error level under one fixed tag.
 */
package com.android.utils;

import android.util.Log;

/** Static logging under one tag. */
public class ALog {
    private static final String TAG = "ALog";

    public static void d(String msg) {
        // A null message is logged as "null".
        Log.d(TAG, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void e(Object msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
