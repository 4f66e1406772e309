/*
 * Writes debug-level messages to the Android log under one fixed tag.
 */
package com.ghomesdk.gameplus.log;

import android.util.Log;

public class LogDebugger {
    private static final String TAG = "GHomeSDK";

    public static void println(String msg) {
        Log.d(TAG, msg);
    }
}
