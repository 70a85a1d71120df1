// Stand-in for Play In-App Review's ReviewManager (not served here): the store grants the review request and the
// review flow completes; each launched flow is recorded.
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class ReviewManager {
    public static final List<String> records = new ArrayList<>();

    private final String packageName;

    ReviewManager(String packageName) {
        this.packageName = packageName;
    }

    public Task<ReviewInfo> requestReviewFlow() {
        return Tasks.forResult(new ReviewInfo(packageName));
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        String record = "launchReviewFlow " + reviewInfo.packageName + " " + activity.getClass().getSimpleName();
        records.add(record);
        System.out.println("ReviewManager " + record);
        return Tasks.forResult(null);
    }
}
