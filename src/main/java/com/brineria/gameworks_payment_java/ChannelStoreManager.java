package com.brineria.gameworks_payment_java;

import android.app.Activity;

/**
 * Created by the game and handed to the channel's Initalize: the game's current activity and
 * whether the sandbox is enabled.
 */
public class ChannelStoreManager {
    private final Activity mCurrentActivity;
    private final boolean mSandboxEnabled;

    public ChannelStoreManager(Activity currentActivity, boolean sandboxEnabled) {
        mCurrentActivity = currentActivity;
        mSandboxEnabled = sandboxEnabled;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public boolean isSandboxEnabled() {
        return mSandboxEnabled;
    }
}
