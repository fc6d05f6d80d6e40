package com.safedk.android.utils;

import android.util.Log;

/**
 * Stand-in for SafeDK's logger (an ad-monitoring SDK that a build plugin injects): writes to logcat.
 */
public class Logger {
    public static void d(String msg) {
        Log.d("SafeDK", msg);
    }
}
