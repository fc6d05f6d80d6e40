/*
 * Builds a fresh second-precision, English-locale date-time format on each call, since a shared
 * SimpleDateFormat is not thread-safe.
 */
package format;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateFormatFactory {
    public static SimpleDateFormat createFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    }
}
