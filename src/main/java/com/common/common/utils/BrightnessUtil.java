/*
 * Controls screen brightness for a single Activity window, on a 1–100 scale. setBrightness clamps
 * the value and hands a 0.01–1.0 fraction to applyBrightness, which writes it into the window's
 * layout params. getBrightness reads that window value back. When the window follows the system
 * setting, it instead scales the system brightness by the device maximum from getMaxBrightness.
 */
package com.common.common.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.provider.Settings;
import android.view.WindowManager;

/**
 * 亮度控制类的封装
 */

public class BrightnessUtil {

    /**
     * 更改Activity亮度(0.01~1.0)
     */
    private static void applyBrightness(Activity activity, float light) {
        // Clamps to 0.01–1.0 rather than 0 so the window is never set fully dark. Setting the
        // attributes again is what makes the new brightness take effect.
        AppLogger.log("COMBrightnessUtil", "changeBrightness:" + light);
        if (light < 0.01f) {
            light = 0.01f;
        } else if (light > 1.0f) {
            light = 1;
        }
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.screenBrightness = light;
        activity.getWindow().setAttributes(lp);
    }

    /**
     * 获取屏幕最大亮度
     */
    private static int getMaxBrightness() {
        try {
            final Resources res = Resources.getSystem();
            // Looks up the framework's maximum brightness resource by name. A missing resource (id
            // 0) or any exception falls back to 255.
            int resId = res.getIdentifier("config_screenBrightnessSettingMaximum", "integer", "android");
            return resId != 0 ? res.getInteger(resId) : 255;
        } catch (Exception localException) {
        }
        return 255;
    }

    /**
     * 更改亮度值(1~100)
     */
    public static void setBrightness(Activity activity, int progress) {
        // Clamps to 1–100 before scaling, e.g. 0 becomes 1 and then 0.01, and 37 becomes 0.37.
        if (progress < 1) {
            progress = 1;
        }
        if (progress > 100) {
            progress = 100;
        }
        applyBrightness(activity, progress / 100.0f);
    }

    /**
     * 获取当前设置的亮度值(1~100)
     */
    public static int getBrightness(Activity activity) {
        // Window brightness is either BRIGHTNESS_OVERRIDE_NONE (-1, follow the system) or a 0–1
        // fraction set through applyBrightness.
        float curBrightnessValue = activity.getWindow().getAttributes().screenBrightness;
        //-1代表使用系统亮度，否则使用设定亮度
        if (curBrightnessValue == WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE) {
            //获取系统默认亮度
            try {
                int systemBrightness = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                // A system value above the maximum is ignored, so the value stays -1 and later
                // falls back to 50. For example, 128 with a maximum of 255 gives about 0.502,
                // which rounds to 50.
                if (systemBrightness <= getMaxBrightness()) {
                    curBrightnessValue = systemBrightness * 1.0f / getMaxBrightness();
                }
            } catch (Exception e) {
            }
        }
        // Still following the system, or a non-positive value, is reported as the midpoint 0.5,
        // that is 50.
        if (curBrightnessValue == WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE || curBrightnessValue <= 0) {
            curBrightnessValue = 0.5f;
        }
        return Math.round(curBrightnessValue * 100.0f);
    }

}
