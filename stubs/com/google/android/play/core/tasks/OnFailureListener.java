package com.google.android.play.core.tasks;

// Stand-in for Play Core's OnFailureListener: called with the exception of a failed task.
public interface OnFailureListener {
    void onFailure(Exception e);
}
