/*
 * The main process carries the package name, so a process named "<package>:push" gives false.
 */
package com.common.common.utils;

import android.content.Context;

/**
 * Third-party start-up runs once, in the app's main process only.
 */
public class StartupChecker {
    public static boolean shouldInit(Context context) {
        return context.getPackageName().equals(DensityUtils.getProcessName(context));
    }
}
