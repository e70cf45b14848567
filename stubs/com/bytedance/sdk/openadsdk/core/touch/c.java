package com.bytedance.sdk.openadsdk.core.touch;

import android.view.View;

// Stand-in for the ad SDK's view helper: whether a view takes clicks itself.
public class c {
    public static boolean c(View v) {
        return v.isClickable();
    }
}
