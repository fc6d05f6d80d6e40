/*
 * Formats through a clone of the given SimpleDateFormat, so the caller's formatter, which is not
 * thread-safe, is never changed; a null time zone keeps the formatter's own zone.
 */
package com.common.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Date formatting in a given time zone, and whole days between two instants.
 */
public class DateUtil {
    public static String formatDate(long time, SimpleDateFormat format, TimeZone timeZone) {
        SimpleDateFormat copy = (SimpleDateFormat) format.clone();
        if (timeZone != null) {
            copy.setTimeZone(timeZone);
        }
        return copy.format(new Date(time));
    }

    public static String formatDate(long time, String pattern, TimeZone timeZone) {
        return formatDate(time, new SimpleDateFormat(pattern, Locale.US), timeZone);
    }

    public static int daysBetween(long from, long to) {
        // Truncates toward zero: instants 36 hours apart give 1, and a to 36 hours before from
        // gives -1.
        return (int) TimeUnit.MILLISECONDS.toDays(to - from);
    }
}
