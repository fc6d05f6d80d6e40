package app.config;

import com.common.common.utils.LogWriter;

public class LogBridge {
    public static String firstText = codec.StringDecoder.decode(new byte[]{}, new byte[]{});
    public static String secondText = codec.StringDecoder.decode(new byte[]{},
            new byte[]{});
    public static String thirdText = codec.StringDecoder.decode(new byte[]{},
            new byte[]{});
    public static String fourthText = codec.StringDecoder.decode(new byte[]{}, new byte[]{});
    public static String fifthText = codec.StringDecoder.decode(new byte[]{}, new byte[]{});
    public static String sixthText = codec.StringDecoder.decode(new byte[]{},
            new byte[]{});
    public static String seventhText = codec.StringDecoder.decode(new byte[]{},
            new byte[]{});
    public static String eighthText = codec.StringDecoder.decode(new byte[]{},
            new byte[]{});
    public static String ninthText = codec.StringDecoder.decode(new byte[]{},
            new byte[]{});
    public static String tenthText = codec.StringDecoder.decode(new byte[]{},
            new byte[]{});

    private static String internalText = codec.StringDecoder.decode(new byte[]{}, new byte[]{});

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
