/*
 * Two constants computed at class load by reversing string literals through
 * ConversionUtils.reverseString, which also logs when DebugLog is enabled.
 */
package app.util;

public class ReversedConstants {
    public static final String keyName = ConversionUtils.reverseString("");
    public static final String valueName = ConversionUtils.reverseString("");
}
