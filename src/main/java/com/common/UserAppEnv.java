/*
 * Keeps the process-wide Application context that initStaticLibrary sets and forwards native calls
 * to NativeLibrary unchanged. The context is null until UserApp.attachBaseContext runs, and
 * getAssetManager throws before then.
 */
package com.common;

import android.content.Context;
import android.content.res.AssetManager;

/**
 * The app env: the running Application, its assets, and the maker's native library, whose calls
 * go to the stand-in {@link NativeLibrary}.
 */
public class UserAppEnv {
    /**
     * Created eagerly when the class loads; getAppEnv always returns this same instance.
     */
    private static final UserAppEnv appEnv = new UserAppEnv();
    private static Context appMain;

    public static UserAppEnv getAppEnv() {
        return appEnv;
    }

    public static Context getAppMain() {
        return appMain;
    }

    public static AssetManager getAssetManager() {
        return appMain.getAssets();
    }

    public static void initStaticLibrary(Context context) {
        // UserApp calls this from attachBaseContext, before its own onCreate.
        appMain = context;
    }

    public byte[] jniCall(String jsonParStr, Object extra) {
        // Arguments and the result pass through unchanged.
        return NativeLibrary.jniCall(jsonParStr, extra);
    }

    public String sendAndRecvByClient(String hostName, String param, String str, int timeout) {
        return NativeLibrary.sendAndRecvByClient(hostName, param, str, timeout);
    }

    public boolean sendDataByClient(String hostName, String filePath, String msgId, int timeout) {
        return NativeLibrary.sendDataByClient(hostName, filePath, msgId, timeout);
    }
}
