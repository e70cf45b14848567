package com.google.android.play.core.tasks;

// Stand-in for Play Core's OnCompleteListener: called once a task completes.
public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
