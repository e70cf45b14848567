package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.play.core.tasks.RuntimeExecutionException;
import com.google.android.play.core.tasks.Task;

// Stand-in for Play Core's ReviewManager: a review can be requested only when the Play Store app
// is installed; launching the flow always succeeds at once.
public class ReviewManager {
    /** Error code of a failed requestReviewFlow: the Play Store app isn't installed. */
    public static final int ERROR_PLAY_STORE_NOT_FOUND = -1;

    private final Context context;

    ReviewManager(Context context) {
        this.context = context;
    }

    public Task<ReviewInfo> requestReviewFlow() {
        try {
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
        } catch (PackageManager.NameNotFoundException e) {
            return Task.forException(new RuntimeExecutionException(ERROR_PLAY_STORE_NOT_FOUND));
        }
        return Task.forResult(new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        return Task.forResult(null);
    }
}
