// Stand-in for Firebase Analytics (not served here): records each logged event and prints it.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {
    public static final List<String> records = new ArrayList<>();

    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Only appends and prints the event, where the library queues it for upload.
     */
    public void logEvent(String name, Bundle params) {
        String record = "logEvent " + name + " " + params;
        records.add(record);
        System.out.println("FirebaseAnalytics " + record);
    }
}
