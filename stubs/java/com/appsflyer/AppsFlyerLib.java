// Stand-in for the AppsFlyer SDK (not served here): records what it is given (dev key, user id, extra data, events)
// and prints each record.
package com.appsflyer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.appsflyer.attribution.AppsFlyerRequestListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {
    public static final List<String> records = new ArrayList<>();

    private static AppsFlyerLib instance;

    private String customerUserId;
    private final Map<String, Object> additionalData = new HashMap<>();

    public static synchronized AppsFlyerLib getInstance() {
        if (instance == null) {
            instance = new AppsFlyerLib();
        }
        return instance;
    }

    private void record(String record) {
        records.add(record);
        System.out.println("AppsFlyerLib " + record);
    }

    public void setDebugLog(boolean debug) {
        record("setDebugLog " + debug);
    }

    public AppsFlyerLib init(String devKey, Object conversionListener, Context context) {
        record("init " + devKey);
        return this;
    }

    public void start(Context context, String devKey, AppsFlyerRequestListener listener) {
        record("start " + devKey + " " + customerUserId + " " + additionalData);
        new Handler(Looper.getMainLooper()).post(listener::onSuccess);
    }

    public void setCustomerUserId(String customerUserId) {
        this.customerUserId = customerUserId;
        record("setCustomerUserId " + customerUserId);
    }

    public void setAdditionalData(Map<String, Object> data) {
        additionalData.putAll(data);
        record("setAdditionalData " + data);
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        record("logEvent " + eventName + " " + eventValues);
    }
}
