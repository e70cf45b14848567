package com.brineria.gwjniutils.gwcoreutils;

import android.os.Process;

public class GWCoreUtils {

    /**
     * Quits the application by ending its process.
     */
    public static void execApplicationQuit() {
        Process.killProcess(Process.myPid());
    }
}
