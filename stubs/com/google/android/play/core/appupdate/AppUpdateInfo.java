package com.google.android.play.core.appupdate;

import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

// Stand-in for Play Core's AppUpdateInfo: whether the store offers an update; when it does, an
// immediate update is allowed.
public class AppUpdateInfo {
    private final boolean available;

    AppUpdateInfo(boolean available) {
        this.available = available;
    }

    public int updateAvailability() {
        return available ? UpdateAvailability.UPDATE_AVAILABLE : UpdateAvailability.UPDATE_NOT_AVAILABLE;
    }

    public boolean isUpdateTypeAllowed(int appUpdateType) {
        return available && appUpdateType == AppUpdateType.IMMEDIATE;
    }
}
