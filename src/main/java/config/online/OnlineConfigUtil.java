/*
 * Routes the online config's debug messages through AppLogger under one tag and converts stored
 * strings to and from single-line UTF-8 Base64. Both conversions map null and empty input to "",
 * and decode also answers "" for input that Base64 rejects, logging the reason instead of
 * throwing.
 */
package config.online;

import android.util.Base64;

import com.common.common.utils.AppLogger;

import java.nio.charset.StandardCharsets;

/**
 * The online config's log, and the reversible encoding (Base64) of the values it stores.
 */
class OnlineConfigUtil {
    private static final String TAG = "COM-OnlineConfig";

    static void log(String msg) {
        AppLogger.d(TAG, msg);
    }

    static String encode(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        // NO_WRAP keeps the encoding free of line breaks, and decode passes the same flag, so a
        // value round-trips unchanged.
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    static String decode(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        try {
            return new String(Base64.decode(value, Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            log("stored value is not encoded: " + e.getMessage());
            return "";
        }
    }
}
