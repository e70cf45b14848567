package com.google.android.play.core.review;

// Stand-in for Play Core's ReviewInfo: the token handed from requestReviewFlow to launchReviewFlow.
public class ReviewInfo {
    ReviewInfo() {
    }
}
