/*
 * Static holders for runtime settings. UserApp.onCreate fills in debug, while the market list and
 * app config are fixed when the class initialises.
 */
package com.common.common;

import com.sdk.common.SdkConstantReader;

/**
 * The running app's settings that the SDK reads: its type, whether it is a debug build, its
 * configuration name, and the packages of the app markets.
 */
public class AppRuntimeConfig {
    public static AppType appType;
    /**
     * Set in UserApp.onCreate from the FLAG_DEBUGGABLE bit; false before then.
     */
    public static boolean debug;
    /** Names the string resource that holds the app's name. */
    public static final AppConfig appConfig = new AppConfig("app_name");
    /**
     * Refers to the same array object as SdkConstantReader.PUB_CHANNEL_APPS, read when this class
     * initialises; no copy is made.
     */
    public static final String[] MARKET_PACKAGES = SdkConstantReader.PUB_CHANNEL_APPS;

    public static class AppConfig {
        public final String name;

        AppConfig(String name) {
            this.name = name;
        }
    }
}
