package com.brineria.gameworks_payment_java.utility;

import android.util.Log;

/**
 * Logging to android.util.Log, under a fixed tag unless one is given.
 */
public class GLog {
    private static final String TAG = "GameWorks";

    public static void Log(String msg) {
        Log.i(TAG, msg);
    }

    public static void Log(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void LogError(String msg) {
        Log.e(TAG, msg);
    }

    public static void LogWarning(String msg) {
        Log.w(TAG, msg);
    }
}
