/*
 * Returns the device's OpenGL ES version string from ActivityManager's configuration info, caching
 * it in a static field after the first call.
 */
package com.common.common.utils;

import android.app.ActivityManager;
import android.content.Context;

public class GlEsVersionUtil {
    private static String glEsVersion;


    /**
     * @function 检查OpenGL ES版本
     * */
    public static String getGlEsVersion(Context context){
        if(glEsVersion == null){
            try{
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                glEsVersion = activityManager.getDeviceConfigurationInfo().getGlEsVersion();
                AppLogger.log("COM-GraphicUtil","当前获取到的 opengles 版本为 = "+glEsVersion);
            }catch (Exception e){
                e.printStackTrace();
                // The literal string "null" is cached on failure, so later calls return it without
                // retrying the lookup.
                glEsVersion = "null";
            }
        }
        return glEsVersion;
    }
}
