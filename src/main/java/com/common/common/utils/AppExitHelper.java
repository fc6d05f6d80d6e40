/*
 * Logs the exit and then shuts down the work manager's executor.
 */
package com.common.common.utils;

import android.content.Context;

import com.common.common.workmanager.WorkManagerHelper;

/**
 * Work done as the app exits: the SDK's background work stops.
 */
public class AppExitHelper {
    public static void onAppExit(Context context) {
        AppLogger.d("COM-AppExitHelper", "app exit: " + context.getPackageName());
        // Shutdown follows the log line.
        WorkManagerHelper.getExecutor().shutdown();
    }
}
