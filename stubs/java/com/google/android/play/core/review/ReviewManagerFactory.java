// Stand-in for Play In-App Review's ReviewManagerFactory (not served here): makes the review manager.
package com.google.android.play.core.review;

import android.content.Context;

public class ReviewManagerFactory {
    public static ReviewManager create(Context context) {
        return new ReviewManager(context.getPackageName());
    }
}
