/*
 * Checks whether a package is installed by asking the PackageManager for its info and treating
 * NameNotFoundException as absent.
 */
package com.brineria.gwjniutils.gwcoreutils.apk;

import android.content.Context;
import android.content.pm.PackageManager;

public class GWApkUtils {

    /**
     * Whether the package is installed on this device.
     */
    public static boolean isAppOnDevice(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
