/*
 * Holds eleven strings, ten public and one private, that codec.ConfigKeyProvider.decode produces
 * once at class initialization. It also offers two logging methods that pass messages to the
 * LogWriter singleton only while a private flag is on. The flag starts false.
 */
package app.config;

import com.common.common.utils.LogWriter;

public class LogBridge {
    /**
     * Static initializers run in declaration order when the class first loads, so an exception
     * thrown by any decode call surfaces as an initialization error of LogBridge itself.
     */
    public static String firstText = codec.ConfigKeyProvider.decode(new byte[]{}, new byte[]{});
    public static String secondText = codec.ConfigKeyProvider.decode(new byte[]{},
            new byte[]{});
    public static String thirdText = codec.ConfigKeyProvider.decode(new byte[]{},
            new byte[]{});
    public static String fourthText = codec.ConfigKeyProvider.decode(new byte[]{}, new byte[]{});
    public static String fifthText = codec.ConfigKeyProvider.decode(new byte[]{}, new byte[]{});
    public static String sixthText = codec.ConfigKeyProvider.decode(new byte[]{},
            new byte[]{});
    public static String seventhText = codec.ConfigKeyProvider.decode(new byte[]{},
            new byte[]{});
    public static String eighthText = codec.ConfigKeyProvider.decode(new byte[]{},
            new byte[]{});
    public static String ninthText = codec.ConfigKeyProvider.decode(new byte[]{},
            new byte[]{});
    public static String tenthText = codec.ConfigKeyProvider.decode(new byte[]{},
            new byte[]{});

    private static String internalText = codec.ConfigKeyProvider.decode(new byte[]{}, new byte[]{});

    /**
     * Gates both logging methods; while it is false, messages are dropped without reaching
     * LogWriter.
     */
    private static boolean loggingEnabled = false;

    public static void logInfo(String message) {
        if (loggingEnabled) {
            LogWriter.getInstance().info(message);
        }
    }

    public static void logWarning(String message) {
        if (loggingEnabled) {
            LogWriter.getInstance().warn(message);
        }
    }
}
