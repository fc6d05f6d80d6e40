/*
 * Looks up this package through the package manager. Application info falls back to the context's
 * own copy when the lookup fails, while a failed version lookup throws an unchecked exception. The
 * three version getters each make their own lookup.
 */
package appinfo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The app's package information: its meta-data and its version.
 */
public class AppInfoHelper {
    public static ApplicationInfo getApplicationInfo(Context context) {
        try {
            // GET_META_DATA is needed for the metaData Bundle to be filled in, and AdsSwitch
            // depends on that Bundle.
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            // The context's own ApplicationInfo is the fallback, and its metaData may be null;
            // AdsSwitch treats that as ads on.
            return context.getApplicationInfo();
        }
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            // Flags 0 are enough, because only the version fields are read.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Rethrown unchecked, so version callers never need to catch NameNotFoundException.
            throw new IllegalStateException(e);
        }
    }

    public static int getVersionCode(Context context) {
        return packageInfo(context).versionCode;
    }

    public static String getVersionName(Context context) {
        return packageInfo(context).versionName;
    }

    /** The version as "name_code", which names one build. */
    public static String getVersionTag(Context context) {
        PackageInfo info = packageInfo(context);
        // A version name of 1.2.0 with code 12 gives "1.2.0_12".
        return info.versionName + "_" + info.versionCode;
    }
}
