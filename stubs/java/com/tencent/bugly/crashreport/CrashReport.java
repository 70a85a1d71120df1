// Stand-in for Tencent Bugly's CrashReport (not served here): records what it is given (app id, user, channel,
// reported exceptions) and prints each record.
package com.tencent.bugly.crashreport;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CrashReport {
    public static final List<String> records = new ArrayList<>();

    private static void record(String record) {
        records.add(record);
        System.out.println("CrashReport " + record.replace('\n', ' '));
    }

    public static void initCrashReport(Context context, String appId, boolean isDebug) {
        record("initCrashReport " + appId + " " + isDebug);
    }

    public static void postException(int category, String errorType, String errorMsg, String stack, Map<String, String> extraInfo) {
        record("postException " + category + " " + errorType + " " + errorMsg + " " + stack + " " + extraInfo);
    }

    public static void setUserId(String userId) {
        record("setUserId " + userId);
    }

    public static void setAppChannel(Context context, String channel) {
        record("setAppChannel " + channel);
    }
}
