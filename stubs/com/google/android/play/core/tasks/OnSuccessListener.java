package com.google.android.play.core.tasks;

// Stand-in for Play Core's OnSuccessListener: called with the result of a successful task.
public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
