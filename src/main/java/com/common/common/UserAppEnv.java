/*
 * Static facade that forwards environment lookups and library setup to com.common.UserAppEnv. It
 * also has instance helpers that decide where each native call runs. Each helper checks the
 * configured app type: for the SDK type it calls its own native method, and for any other type it
 * routes the call to the object returned by com.common.UserAppEnv.getAppEnv().
 */
package com.common.common;

import android.content.Context;
import android.content.res.AssetManager;

import androidx.annotation.Keep;

@Keep
public class UserAppEnv {
    public final static String TAG = "COM-UserAppEnv";
    public static Context appContext;
    static UserAppEnv appJni;

    public static synchronized com.common.UserAppEnv getAppEnv() {
        return com.common.UserAppEnv.getAppEnv();
    }

    public static Context getAppMain() {
        return com.common.UserAppEnv.getAppMain();
    }

    public static AssetManager getAssetManager() {
        return com.common.UserAppEnv.getAssetManager();
    }

    public static void initStaticLibrary(Context context) {
        com.common.UserAppEnv.initStaticLibrary(context);
    }

    /**
     * Example: when getAppTypeName() equals AppType.SDK, jniCall runs on this object. Any other
     * type sends the call to the shared environment object instead. The two helpers below follow
     * the same rule.
     */
    public Object jniCallHelper(String jsonParStr, Object extra) {
        if (AppType.SDK.equals(UserAppHelper.getAppTypeName())) {
            return jniCall(jsonParStr, extra);
        }
        return com.common.UserAppEnv.getAppEnv().jniCall(jsonParStr, extra);
    }

    public Object sendAndRecvByClientHelper(String hostName, String sendBuf, String recvFileName, int millSecondWait) {
        if (AppType.SDK.equals(UserAppHelper.getAppTypeName())) {
            return sendAndRecvByClient(hostName, sendBuf, recvFileName, millSecondWait);
        }
        return com.common.UserAppEnv.getAppEnv().sendAndRecvByClient(hostName, sendBuf, recvFileName, millSecondWait);
    }

    public Object sendDataByClientHelper(String hostName, String filePath, String msgId, int port) {
        if (AppType.SDK.equals(UserAppHelper.getAppTypeName())) {
            return sendDataByClient(hostName, filePath, msgId, port);
        }
        return com.common.UserAppEnv.getAppEnv().sendDataByClient(hostName, filePath, msgId, port);
    }

    public native Object jniCall(String jsonParStr, Object extra);

    public native String sendAndRecvByClient(String hostName, String param, String str, int timeout);

    public native boolean sendDataByClient(String hostName, String filePath, String msgId, int timeout);

}
