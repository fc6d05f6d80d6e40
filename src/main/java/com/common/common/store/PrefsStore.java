/*
 * Fetches raw stored values as text and converts text with fallback defaults. Nothing here writes
 * preferences.
 */
package com.common.common.store;

import android.content.Context;
import android.text.TextUtils;

import com.common.common.UserAppHelper;

/**
 * Reads a value of a preferences file as its raw text, and converts that text.
 */
public class PrefsStore {
    /** The value stored under the key in that preferences file, as text, or null. */
    public static String getRaw(String file, String key) {
        // getAll exposes values of any stored type; an Integer 5 becomes "5" below.
        Object value = UserAppHelper.getApplication().getSharedPreferences(file, Context.MODE_PRIVATE).getAll().get(key);
        return value == null ? null : String.valueOf(value);
    }

    public static boolean hasValue(String value) {
        return !TextUtils.isEmpty(value);
    }

    public static boolean getBooleanValue(String value, boolean def) {
        // Case-insensitive; "TRUE" gives true, while "yes" or null falls through to the default.
        if ("true".equalsIgnoreCase(value)) {
            return true;
        }
        return "false".equalsIgnoreCase(value) ? false : def;
    }

    public static String getStringValue(String value, String def) {
        // Only null takes the default; an empty string is returned as is.
        return value == null ? def : value;
    }

    public static int getIntValue(String value, int def) {
        try {
            // Surrounding spaces are trimmed, so " 42 " gives 42. null, "4.5" or an out-of-range
            // value throws and is caught, returning the default.
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return def;
        }
    }
}
