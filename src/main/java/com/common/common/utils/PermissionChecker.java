/*
 * Answers two permission questions from the live system state on each call; nothing is cached, so
 * a grant made in settings shows on the next call.
 */
package com.common.common.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

/**
 * The permissions the launch-day tracker needs before it shows anything: drawing in front of other
 * apps, and the other permissions the app requests.
 */
public class PermissionChecker {
    private static PermissionChecker instance;

    public static synchronized PermissionChecker getInstance() {
        if (instance == null) {
            instance = new PermissionChecker();
        }
        return instance;
    }

    public boolean isPermissionGranted(Context context) {
        // Before Android M the overlay permission is granted at install, so the check
        // short-circuits to true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    public boolean isOtherPermissionGranted(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String permission : info.requestedPermissions) {
                    // Below M the runtime check is skipped for every permission, so the loop
                    // finishes and returns true; from M on, one ungranted permission gives false.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        return false;
                    }
                }
            }
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package is not found, the answer is false, the same as for an ungranted
            // permission.
            return false;
        }
    }
}
