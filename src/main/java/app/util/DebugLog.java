/*
 * Wraps android.util.Log behind a process-wide volatile flag that setEnabled switches, and every
 * method writes nothing while it is false. debug prefixes each message with the calling class,
 * method and line taken from the current stack. info cuts long messages to a fixed length.
 */
package app.util;

import android.util.Log;

public class DebugLog {
    public static volatile boolean enabled;

    public static void debug(String tag, String msg) {
        if (enabled) {
            Log.d(tag, buildCallerInfo() + msg);
        }
    }

    public static void error(String tag, String msg) {
        if (enabled) {
            Log.e(tag, msg);
        }
    }

    public static void warn(String tag, String msg) {
        if (enabled) {
            Log.w(tag, msg);
        }
    }

    public static void info(String tag,  String str) {
        if(enabled)
        {

            // 最大输出长度
            int maxSize = 4000;

            // 如果消息长度超过4000，则只输出前4000
            if (str.length() > maxSize) {
                // Only the first 4000 characters are logged; the rest of the message is dropped.
                Log.i(tag, str.substring(0, maxSize));  // 先输出前4000
            } else {
                Log.i(tag, str);  // 如果长度小于等于4000，直接输出
            }
        }

    }

    private static String buildCallerInfo() {
        StringBuffer sb = new StringBuffer();
        // The fixed index 4 assumes buildCallerInfo is called straight from debug, so the reported
        // frame is debug's caller; changing that call depth shifts which frame is named.
        StackTraceElement ste = Thread.currentThread().getStackTrace()[4];
        sb.append(ste.getClassName());
        sb.append(".");
        sb.append(ste.getMethodName());
        sb.append("() line ");
        sb.append(ste.getLineNumber());
        sb.append(": ");
        return sb.toString();
    }

    public static void errorWithThrowable(String tag, String msg, Throwable tr) {
        if (enabled) {
            Log.e(tag, msg, tr);
        }
    }

    public static void setEnabled(boolean enabled) {
        DebugLog.enabled = enabled;
    }
}
