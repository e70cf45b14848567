package com.bytedance.sdk.openadsdk.core.settings;

import android.content.Context;

import com.bytedance.sdk.openadsdk.core.m;

// Stand-in for the ad SDK's settings: whether ad clicks are enabled, read from the application's
// SharedPreferences file PREFS_NAME, key KEY_CLICK_ENABLED (default true).
public class f {
    public static final String PREFS_NAME = "ad_sdk_settings";
    public static final String KEY_CLICK_ENABLED = "click_enabled";

    public static boolean a() {
        return m.a().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_CLICK_ENABLED, true);
    }
}
