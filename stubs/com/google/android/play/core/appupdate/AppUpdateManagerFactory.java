package com.google.android.play.core.appupdate;

import android.content.Context;

// Stand-in for Play Core's AppUpdateManagerFactory. setOfferedVersionCode is stand-in only: it
// sets the version code the store offers (0 or less means none, the default).
public class AppUpdateManagerFactory {
    static long offeredVersionCode = 0;

    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager(context);
    }

    public static void setOfferedVersionCode(long versionCode) {
        offeredVersionCode = versionCode;
    }
}
