/*
 * Logs a message at debug level under the tag LogUtil; the method itself checks no debug setting.
 */
package com.jh.utils;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "LogUtil";

    public static void LogDByDebug(String msg) {
        Log.d(TAG, msg);
    }
}
