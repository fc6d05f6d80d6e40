/*
 * Static facade that forwards each call to a manager and adds no state of its own. Events go to
 * StatsReporter, online parameters to OnlineConfigManager, version comparison to VersionManager
 * and StorageHelper, and launch days to LaunchDayTracker.
 */
package com.common.common;

import android.content.Context;

import com.common.common.utils.LaunchDayTracker;
import com.common.common.utils.StorageHelper;
import com.common.common.utils.VersionManager;

import app.statistics.StatsReporter;
import config.online.OnlineConfigManager;

import java.util.HashMap;

/**
 * The launcher's facade for events, the ads experiment, the install version, the launch days and
 * the online parameters.
 */
public class LauncherUtil {
    public static void onEvent(String eventId, String value) {
        HashMap<String, Object> params = new HashMap<>();
        // The value travels under the single key "value".
        params.put("value", value);
        StatsReporter.reportEvent(eventId, params);
    }

    public static void onNewEvent(String eventId) {
        // An empty map is sent, not null.
        StatsReporter.reportEvent(eventId, new HashMap<>());
    }

    /** Whether the app takes part in the ads experiment (a constant of the app's build). */
    public static boolean isAdsABTest() {
        // false when the build defines no such constant.
        return ConstantReader.getBooleanConstant("ADS_AB_TEST", false);
    }

    /** Whether the running version is the one the app was installed with. */
    public static boolean isInstallVersion(Context context) {
        // The current version tag is compared with the stored install version. String.equals gives
        // false when the stored value is null.
        return VersionManager.getInstance().getVersionTag(context)
                .equals(StorageHelper.getInstance().getInstallVersion(context));
    }

    public static int getLauncherDays(Context context) {
        return LaunchDayTracker.getInstance().getDaysSinceFirstLaunch(context);
    }

    public static String getOnlineConfigParams(String key) {
        // AdsSwitchConfig reads its settings through this method.
        return OnlineConfigManager.getInstance().getConfig(key);
    }
}
