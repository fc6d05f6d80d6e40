/*
 * Writes info and warning messages to the platform log under the tag LogWriter, through one
 * instance created when the class loads.
 */
package com.common.common.utils;

import android.util.Log;

public class LogWriter {
    private static final String TAG = "LogWriter";
    private static final LogWriter instance = new LogWriter();

    public static LogWriter getInstance() {
        return instance;
    }

    public void info(String msg) {
        Log.i(TAG, msg);
    }

    public void warn(String msg) {
        Log.w(TAG, msg);
    }
}
