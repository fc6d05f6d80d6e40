/*
 * Reads device facts from Build, system services and the current locale, and keeps one install id
 * in SharedPreferencesUtil's default file. Apart from getDeviceUdid, every method queries the
 * system on each call and stores nothing, so results follow the device's current state. memoryInfo
 * is shared with MemoryUtil.
 */
package com.common.common.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.common.common.UserAppHelper;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

/**
 * What the device tells about itself: model, brand, system, ids, network, region and memory.
 */
public class DevicesUtils {
    private static final String UDID_KEY = "DEVICE_UDID";

    public static String getDeviceInfo(boolean withDeviceId) {
        String info = getDeviceBrand(null) + " " + getDeviceModel() + ", " + getDeviceOs();
        // Gives "<brand> <model>, Android <release>", and appends ", <ANDROID_ID>" when
        // withDeviceId is true; getDeviceBrand ignores its context, so passing null is harmless.
        return withDeviceId ? info + ", " + getDeviceId() : info;
    }

    public static String getDeviceIdentifier(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Settings.Secure can answer null, and that becomes "", so callers never receive null.
        return id == null ? "" : id;
    }

    public static String getDeviceId() {
        return getDeviceIdentifier(UserAppHelper.getApplication());
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceBrand(Context context) {
        return Build.BRAND;
    }

    public static String getDeviceOs() {
        return "Android " + Build.VERSION.RELEASE;
    }

    /** An id made once for this install and kept in the preferences. */
    public static synchronized String getDeviceUdid() {
        // Synchronized, so two first calls cannot each create and store a different UUID; the id
        // lives in app data, so clearing that data makes a new one on the next call.
        String udid = SharedPreferencesUtil.getInstance().getString(UDID_KEY, "");
        if (TextUtils.isEmpty(udid)) {
            udid = UUID.randomUUID().toString();
            SharedPreferencesUtil.getInstance().setString(UDID_KEY, udid);
        }
        return udid;
    }

    public static String getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, gives NONE; every connected type
        // other than Wi-Fi, Ethernet included, is reported as MOBILE.
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE";
    }

    public static boolean isRooted() {
        // Returns true as soon as a file named su exists in any of these four folders; only
        // existence is checked, not whether the file runs.
        for (String dir : new String[]{"/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/"}) {
            if (new File(dir + "su").exists()) {
                return true;
            }
        }
        return false;
    }

    /** The SIM's country code, else the system's, upper case. */
    public static String getRegionCode(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String code = manager == null ? null : manager.getSimCountryIso();
        if (TextUtils.isEmpty(code)) {
            code = getCountry(context);
        }
        // getSimCountryIso answers in lower case, such as "us", which becomes "US"; with no SIM
        // code and a locale that has no country, the result is "".
        return code.toUpperCase(Locale.US);
    }

    /** The system's language and country, as "en_US". */
    public static String getCountryInfo(Context context) {
        Locale locale = locale(context);
        return locale.getLanguage() + "_" + locale.getCountry();
    }

    public static String getSysLanguage(Context context) {
        return locale(context).getLanguage();
    }

    public static String getCountry(Context context) {
        return locale(context).getCountry();
    }

    private static Locale locale(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    public static long getTotalMemory(Context context) {
        return memoryInfo(context).totalMem;
    }

    public static long getAvailMemory(Context context) {
        return memoryInfo(context).availMem;
    }

    /**
     * Package-private so MemoryUtil can reuse it; each call fills a new MemoryInfo from
     * ActivityManager, so the values are current, not cached.
     */
    static ActivityManager.MemoryInfo memoryInfo(Context context) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        return info;
    }
}
