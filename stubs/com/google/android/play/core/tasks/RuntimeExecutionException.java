package com.google.android.play.core.tasks;

// Stand-in for Play Core's RuntimeExecutionException: a task failure carrying an error code.
public class RuntimeExecutionException extends RuntimeException {
    private final int errorCode;

    public RuntimeExecutionException(int errorCode) {
        super("Task failed with error code " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
