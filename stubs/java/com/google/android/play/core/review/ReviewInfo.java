// Stand-in for Play In-App Review's ReviewInfo (not served here): a granted review request for one app.
package com.google.android.play.core.review;

public final class ReviewInfo {
    final String packageName;

    ReviewInfo(String packageName) {
        this.packageName = packageName;
    }
}
