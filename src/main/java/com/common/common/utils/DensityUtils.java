/*
 * Static helpers over a Context or UserAppHelper's application. The data-collection flag is a
 * plain static that starts true and that only setDataCollectEnabled changes.
 */
package com.common.common.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.common.common.UserAppHelper;

import java.util.Random;

/**
 * Small app helpers: the process name, cache folder, app version, string resources by name,
 * random numbers and the data-collection switch.
 */
public class DensityUtils {
    private static final Random RANDOM = new Random();
    private static boolean dataCollectEnabled = true;

    public static void setDataCollectEnabled(boolean enabled) {
        dataCollectEnabled = enabled;
    }

    public static String getProcessName(Context context) {
        // From Android P the platform gives the process name directly; earlier versions scan the
        // running processes for this pid and fall back to the package name if none matches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
            if (info.pid == android.os.Process.myPid()) {
                return info.processName;
            }
        }
        return context.getPackageName();
    }

    public static String getCacheDir(Context context) {
        return context.getCacheDir().getAbsolutePath();
    }

    public static String getAppVersion() {
        return VersionManager.getInstance().getVersionName(UserAppHelper.getApplication());
    }

    /** The app's string resource of that name, or "" when there is none. */
    public static String getResString(String name, Context context) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }

    /** A random int from min to max, both included. */
    public static int randomInt(int min, int max) {
        // nextInt(max - min + 1) gives 0 to max - min, so randomInt(3, 5) draws from 3, 4 and 5,
        // and randomInt(4, 4) always returns 4; a max below min makes the bound non-positive, and
        // nextInt throws IllegalArgumentException.
        return min + RANDOM.nextInt(max - min + 1);
    }
}
