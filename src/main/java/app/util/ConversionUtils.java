package app.util;

/**
 * Converts loosely typed values to int and reverses strings. toInt and toIntOrDefault both
 * delegate to SafeIntParser, which maps null, empty text and the text null to 0. toIntOrDefault
 * instead returns its default for those inputs and for any parse failure.
 */
public class ConversionUtils {
    public static int toInt(Object param) {
        // Throws NumberFormatException for non-numeric text such as 12a.
        return SafeIntParser.parseInt(param);
    }

    public static int toIntOrDefault(Object param, int defaultValue) {
        if (param == null) {
            return defaultValue;
        }

        try {
            if ("".equals(param)) {
                return defaultValue;
            }
            if ("null".equals(param)) {
                return defaultValue;
            }
            return SafeIntParser.parseInt(param);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static String reverseString(String input) {
        // A null input is appended as the text null, giving llun.
        String reversed = new StringBuilder().append(input).reverse().toString();
        // Logged with the caller's location only while DebugLog is enabled.
        if (DebugLog.enabled) {
            DebugLog.debug("NDStatistic.Info",
                    "reverseOriginString: " +
                            input +
                            " output: " +
                            reversed);
        }
        return reversed;
    }

    /**
     * Integer parse helper
     */
    public static class SafeIntParser {
        public static int parseInt(Object param) {
            if (param == null) {
                return 0;
            }

            if ("".equals(param)) {
                return 0;
            }

            if ("null".equals(param)) {
                return 0;
            }

            if (param instanceof String) {
                // Integer.parseInt rejects surrounding spaces and values outside the int range, so
                // " 5" and 3000000000 both throw.
                return Integer.parseInt((String) param);
            }

            if (param instanceof Number) {
                // Non-integer numbers are truncated toward zero, so 3.9 becomes 3; a long outside
                // the int range keeps only its low 32 bits.
                return ((Number) param).intValue();
            }

            // Any other type is parsed from its toString text.
            return Integer.parseInt(param.toString());
        }
    }
}
