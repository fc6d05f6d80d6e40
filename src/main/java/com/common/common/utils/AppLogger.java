/*
 * Static logging front. Debug and info output is gated by debugEnabled, which UserApp sets from
 * the debuggable flag. Warnings and errors always go to Logcat. The methods without a tag log
 * under TAG.
 */
package com.common.common.utils;

import android.util.Log;

/**
 * The SDK's logger. Debug lines are written only while debugging is on; warnings and errors always.
 */
public class AppLogger {
    private static final String TAG = "COM-AppLogger";
    /**
     * false until UserApp.onCreate copies AppRuntimeConfig.debug into it.
     */
    public static boolean debugEnabled = false;
    /** Folder of the test-model marker files; empty unless a test build sets it. */
    public static String logDir = "";

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static boolean isLogEnabled() {
        // Answers the same flag as isDebugEnabled.
        return debugEnabled;
    }

    public static void d(String tag, String msg) {
        if (debugEnabled) {
            // String.valueOf turns a null message into "null", which Log would otherwise reject.
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void debug(String tag, String msg) {
        d(tag, msg);
    }

    public static void log(String msg) {
        d(TAG, msg);
    }

    public static void log(String tag, String msg) {
        d(tag, msg);
    }

    public static void info(String msg) {
        if (debugEnabled) {
            Log.i(TAG, String.valueOf(msg));
        }
    }

    public static void w(String msg) {
        // Written whatever the debug flag.
        Log.w(TAG, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void error(String msg) {
        e(TAG, msg);
    }

    public static void error(String tag, String msg) {
        e(tag, msg);
    }
}
