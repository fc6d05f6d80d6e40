/*
 * Application entry point that wires the SDK in a fixed order. attachBaseContext publishes this
 * instance and its context before anything else runs. onCreate sets the debug flags, the app type,
 * lifecycle listeners, the constants and helper init, then the launch day and the cold start, and
 * attaches the context last. Lifecycle events then drive InterstitialCoolDownManager's foreground
 * and background hooks.
 */
package com.common.common;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import ads.interstitial.InterstitialCoolDownManager;
import app.callback.GameCallbackHelper;

import com.common.common.utils.ActivityTracker;
import com.common.common.utils.AppContextHolder;
import com.common.common.utils.AppLogger;
import com.common.common.utils.LaunchDayTracker;
import com.sdk.common.SdkConstantReader;

/**
 * The SDK's Application: it makes the app env answer this Application, sets the app type and
 * debug flag, and starts the SDK.
 */
public class UserApp extends Application {
    /**
     * Assigned in attachBaseContext; null before then.
     */
    private static UserApp curApp;

    public static UserApp curApp() {
        return curApp;
    }

    public static String getAppType() {
        return UserAppHelper.getAppTypeName();
    }

    public static boolean isDebugVersion() {
        return UserAppHelper.isDebugMode();
    }

    public boolean isRestored() {
        return UserAppHelper.getInstance().isAppInfoRestored();
    }

    /** The type of this app; the game's Application base names its own. */
    protected String appType() {
        return AppType.SDK;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // super must run first so the base context exists before this instance is published.
        super.attachBaseContext(base);
        curApp = this;
        AppContextHolder.setContext(this);
        UserAppEnv.initStaticLibrary(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Read from the manifest's debuggable flag, not from build constants.
        AppRuntimeConfig.debug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        AppLogger.debugEnabled = AppRuntimeConfig.debug;
        // The type is set before UserAppHelper init, so code that runs during init sees it.
        UserAppHelper.setAppType(new AppType(appType()));
        // Registered before the cool-down listener, so on each transition it hears the event
        // first.
        ActivityTracker.getInstance(this).addAppLifecycleListener(GameCallbackHelper.getInstance());
        // Constants are loaded before UserAppHelper init.
        SdkConstantReader.init();
        UserAppHelper.getInstance().init();
        LaunchDayTracker.getInstance().recordLaunch(this);
        // onCreate runs once per process, so one cold start is recorded for each process start.
        InterstitialCoolDownManager.getInstance().recordColdStart();
        // Foreground and background come from ActivityTracker's started-activity count, not from
        // individual activities.
        ActivityTracker.getInstance(this).addAppLifecycleListener(new AppLifecycleListener() {
            @Override
            public void onAppEnterForeground() {
                InterstitialCoolDownManager.getInstance().onAppForeground();
            }

            @Override
            public void onAppEnterBackground() {
                InterstitialCoolDownManager.getInstance().markSwitchedToBackground();
            }
        });
        // Done last, after every other step has been set up.
        UserAppHelper.getInstance().attachContext(this);
    }
}
