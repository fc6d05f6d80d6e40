package com.safedk.android.internal;

import android.app.Application;
import android.util.Log;

/**
 * Stand-in for SafeDK's application hook (an ad-monitoring SDK that a build plugin injects): it only notes the call.
 */
public class DexBridge {
    public static void appClassOnCreateBefore(Application app) {
        Log.d("SafeDK", "appClassOnCreateBefore " + app.getClass().getName());
    }
}
