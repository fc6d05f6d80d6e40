/*
 * Reads three online parameters through LauncherUtil each time a getter is called, so nothing is
 * cached here and a changed online value takes effect on the next call. getConfig parses the JSON
 * with the shared Gson instance. It falls back to defaultConfig whenever the value is empty,
 * parses to null or throws while parsing, so callers always receive a non-null CooldownConfig.
 */
package ads.interstitial;

import android.text.TextUtils;

import com.common.common.LauncherUtil;
import com.common.common.utils.ValueUtils;

import json.JsonHelper;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The interstitial cool-down's online settings: the switch "ad_insert_diffuser_switch" (off unless
 * "true"), the cool-down config as JSON under "ad_insert_diffuser_config" (the default while none
 * is online or it does not parse) and the background protection time in seconds under
 * "ad_insert_diffuser_protect_time".
 */
public class AdsSwitchConfig {
    private static final String SWITCH_KEY = "ad_insert_diffuser_switch";
    private static final String CONFIG_KEY = "ad_insert_diffuser_config";
    private static final String PROTECT_TIME_KEY = "ad_insert_diffuser_protect_time";
    private static final int DEFAULT_PROTECT_SECONDS = 30;

    public static boolean isEnabled() {
        // parseBoolean is true only for "true" in any letter case; a null or missing parameter
        // gives false.
        return Boolean.parseBoolean(LauncherUtil.getOnlineConfigParams(SWITCH_KEY));
    }

    public static long getBackgroundProtectionMillis() {
        // The text becomes an int, or 30 when it cannot be read, and is then scaled to
        // milliseconds; "45" gives 45000. Multiplying by the long 1000L widens before the product
        // forms, so large second counts do not overflow int.
        return ValueUtils.toInt(LauncherUtil.getOnlineConfigParams(PROTECT_TIME_KEY), DEFAULT_PROTECT_SECONDS) * 1000L;
    }

    public static CooldownConfig getConfig() {
        String json = LauncherUtil.getOnlineConfigParams(CONFIG_KEY);
        if (!TextUtils.isEmpty(json)) {
            try {
                // Gson returns null for the JSON literal null and throws a RuntimeException
                // subclass on malformed text; both cases end at the default.
                CooldownConfig config = JsonHelper.GSON.fromJson(json, CooldownConfig.class);
                if (config != null) {
                    return config;
                }
            } catch (RuntimeException e) {
                // falls back to the default below
            }
        }
        return defaultConfig();
    }

    /** Every ad behaviour scores 1; rules in ascending order, as the manager scans them from the tail. */
    public static CooldownConfig defaultConfig() {
        // A new object is built on every call, so a caller that changes it never alters a later
        // default.
        CooldownConfig config = new CooldownConfig();
        config.completePlayRate = 0.8;
        config.completePlayCount = 20;
        config.decayRate = 0.8;
        config.diffUserRate = 1.2;
        // Arrays.asList gives fixed-size lists, so adding to installDays or cdTimes throws;
        // actions is an ArrayList and can grow.
        config.installDays = Arrays.asList(new CooldownConfig.InstallDayRule(1, 0),
                new CooldownConfig.InstallDayRule(3, 10), new CooldownConfig.InstallDayRule(7, 20));
        config.cdTimes = Arrays.asList(new CooldownConfig.ScoreTimeRule(0, 0),
                new CooldownConfig.ScoreTimeRule(10, 30), new CooldownConfig.ScoreTimeRule(20, 60));
        config.actions = new ArrayList<>();
        // Action types 1 through 8 inclusive, eight entries.
        for (int type = 1; type <= 8; type++) {
            config.actions.add(new CooldownConfig.ActionScore(type, 1));
        }
        return config;
    }
}
