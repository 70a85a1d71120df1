/*
 * Drives the Google Play in-app review API and reports the outcome through ReviewCallback.
 * requestReview asks asynchronously for a ReviewInfo. On success, showReviewFlow launches the
 * review UI on the stored context, which must be an Activity. Every failure reaches onReviewFailed
 * with an int code: the ReviewException error code, -100 for any other exception, or -2 for a
 * non-Activity context.
 */
package com.belsano.helper;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public class GoogleReviewHelper {
    private ReviewManager reviewManager;
    private Context context;
    private ReviewCallback callback;

    /**
     * Both methods may be called on the task listener's thread some time after requestReview
     * returns, and a null callback is accepted and skipped.
     */
    public interface ReviewCallback {
        void onReviewCompleted();
        void onReviewFailed(int resultCode);
    }

    public GoogleReviewHelper(Context context, ReviewCallback callback) {
        this.context = context;
        this.callback = callback;
        this.reviewManager = ReviewManagerFactory.create(context);
    }

    public void requestReview() {
        Task<ReviewInfo> request = reviewManager.requestReviewFlow();
        // Nothing is returned here; the rest of the flow runs only inside this listener.
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Log.d("GoogleReviewHelper", "Review flow request success.");
                ReviewInfo reviewInfo = task.getResult();
                showReviewFlow(reviewInfo);
            } else {
                Log.e("GoogleReviewHelper", "Review flow request failed.", task.getException());
                // For a ReviewException, the code is logged by handleReviewError first and then
                // forwarded unchanged. For example, -1 logs "Google Play Store not found." and
                // then calls onReviewFailed(-1).
                if (task.getException() instanceof ReviewException) {
                    int resultCode = ((ReviewException) task.getException()).getErrorCode();
                    handleReviewError(resultCode);
                    if (callback != null) {
                        callback.onReviewFailed(resultCode);
                    }
                } else if (callback != null) {
                    callback.onReviewFailed(-100);
                }
            }
        });
    }

    private void showReviewFlow(ReviewInfo reviewInfo) {
        // Launching needs an Activity, so a helper built with an application context always ends
        // in this else branch.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            Task<Void> flow = reviewManager.launchReviewFlow(activity, reviewInfo);
            // The listener never checks task.isSuccessful(), so onReviewCompleted fires whether or
            // not the launch task succeeded.
            flow.addOnCompleteListener(task -> {
                Log.d("GoogleReviewHelper", "Review flow completed.");
                if (callback != null) {
                    callback.onReviewCompleted();
                }
            });
        } else {
            Log.e("GoogleReviewHelper", "Context must be an instance of Activity.");
            if (callback != null) {
                // Reported with the same code as an invalid review request
                callback.onReviewFailed(-2);
            }
        }
    }

    /**
     * Only logs; callers are still notified separately in requestReview.
     */
    private void handleReviewError(int errorCode) {
        switch (errorCode) {
            case -1:
                Log.e("GoogleReviewHelper", "Google Play Store not found.");
                break;
            case 0:
                Log.d("GoogleReviewHelper", "No error.");
                break;
            case -2:
                Log.e("GoogleReviewHelper", "Invalid review request.");
                break;
            case -100:
                Log.e("GoogleReviewHelper", "Internal error occurred.");
                break;
            default:
                Log.e("GoogleReviewHelper", "Unknown review error: " + errorCode);
                break;
        }
    }
}
