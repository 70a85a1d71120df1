/*
 * Writes an error line to logcat under one fixed tag; String.valueOf turns a null message into the
 * text null instead of failing.
 */
package com.dravovik.crashsight.proguard;

import android.util.Log;

public class Logger2 {
    private static final String TAG = "CrashSight";

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
