/*
 * Singleton that reports whether the DownloaderHelper service appears among the services the
 * ActivityManager lists as running; it keeps no state of its own.
 */
package com.solvelio.vk.player.views.helpers;

import android.app.ActivityManager;
import android.content.Context;

public class IntentServiceState {
    private static IntentServiceState ourInstance = new IntentServiceState();

    public static IntentServiceState getInstance() {
        return ourInstance;
    }

    public boolean isIntentServiceRunning(Context pContext) {
        ActivityManager manager = (ActivityManager) pContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE puts no cap on the list, and the match is on the exact fully qualified
        // class name.
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if ("com.solvelio.vk.player.views.helpers.DownloaderHelper".equals(service.service
                    .getClassName())) {
                return true;
            }
        }
        return false;
    }
}
