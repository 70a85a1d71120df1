package com.tencent.crashsight.core.tools;

import android.util.Log;

public class UQMLog {
    private static final String TAG = "CrashSight";

    public static void e(String msg) {
        // Messages may be null (an exception's getMessage()); Log refuses a null message.
        Log.e(TAG, String.valueOf(msg));
    }
}
