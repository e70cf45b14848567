package com.bytedance.sdk.openadsdk.core;

import android.app.ActivityThread;
import android.content.Context;
import android.view.ViewConfiguration;

// Stand-in for the ad SDK's global holder: the application Context and the tap distance (the
// scaled touch slop, in pixels).
public class m {
    public static int a = ViewConfiguration.get(a()).getScaledTouchSlop();

    public static Context a() {
        return ActivityThread.currentApplication();
    }
}
