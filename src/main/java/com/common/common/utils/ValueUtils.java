/*
 * Static conversions that never throw on odd input: toInt falls back to def, and the string forms
 * either pass null through or replace it.
 */
package com.common.common.utils;

import java.nio.charset.StandardCharsets;

/**
 * Lenient conversions of loosely typed values (meta-data, online params, stored strings).
 */
public class ValueUtils {
    /** The mark stored once the user has been sent to leave a comment. */
    private static final String COMMENT_DONE = "1";

    public static int toInt(Object value, int def) {
        // Numbers are truncated, so 3.9 gives 3; anything else is parsed from its trimmed text, so
        // " 42 " gives 42, while "4.2" or null (the text "null") gives def.
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (Exception e) {
            return def;
        }
    }

    public static String toStringValue(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    public static String toStringOrDefault(Object value, String def) {
        return value == null ? def : String.valueOf(value);
    }

    public static String bytesToString(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    public static String getCommentValue() {
        return COMMENT_DONE;
    }
}
