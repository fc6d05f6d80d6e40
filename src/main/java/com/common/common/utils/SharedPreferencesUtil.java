/*
 * Every getter and setter opens its preferences file by name through prefs, with the given context
 * or, when that is null, UserAppHelper.getApplication(). Every setter uses apply, which updates
 * memory at once and writes to disk in the background, so a read right after a set already sees
 * the new value. Reading a key as the wrong type, such as getString on a key written by setInt,
 * throws ClassCastException from SharedPreferences.
 */
package com.common.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.common.common.UserAppHelper;

/**
 * The SDK's preference store: values live in one preferences file, or, with a tag, in the file that
 * the tag names. The forms without a Context use the running application.
 */
public class SharedPreferencesUtil {
    private static final String PREFS_NAME = "COMMON_SHARED_PREFS";
    /**
     * Created lazily under the class lock in getInstance; the object holds no state, because all
     * data lives in the preferences files.
     */
    private static SharedPreferencesUtil instance;

    public static synchronized SharedPreferencesUtil getInstance() {
        if (instance == null) {
            instance = new SharedPreferencesUtil();
        }
        return instance;
    }

    private static SharedPreferences prefs(Context context, String name) {
        // A null context is the normal case: the overloads without a context pass null, and so do
        // the tagged methods.
        return (context == null ? UserAppHelper.getApplication() : context).getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static SharedPreferences prefs(Context context) {
        return prefs(context, PREFS_NAME);
    }

    public boolean getBoolean(Context context, String key, boolean def) {
        return prefs(context).getBoolean(key, def);
    }

    public boolean getBoolean(String key, boolean def) {
        return getBoolean(null, key, def);
    }

    public void setBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public void setBoolean(String key, boolean value) {
        setBoolean(null, key, value);
    }

    public String getString(Context context, String key, String def) {
        return prefs(context).getString(key, def);
    }

    public String getString(String key, String def) {
        return getString(null, key, def);
    }

    public void setString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public void setString(String key, String value) {
        setString(null, key, value);
    }

    public int getInt(Context context, String key, int def) {
        return prefs(context).getInt(key, def);
    }

    public int getInt(String key, int def) {
        return getInt(null, key, def);
    }

    public void setInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public void setInt(String key, int value) {
        setInt(null, key, value);
    }

    public long getLong(Context context, String key, long def) {
        return prefs(context).getLong(key, def);
    }

    public long getLong(String key, long def) {
        return getLong(null, key, def);
    }

    public void setLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public void setLong(String key, long value) {
        setLong(null, key, value);
    }

    /**
     * The tag is the preferences file name, so the tags "a" and "b" keep separate values for the
     * same key, and neither shares the default COMMON_SHARED_PREFS file unless the tag equals that
     * name.
     */
    public String getStringWithTag(String tag, String key, String def) {
        return prefs(null, tag).getString(key, def);
    }

    public void setStringWithTag(String tag, String key, String value) {
        prefs(null, tag).edit().putString(key, value).apply();
    }

    public int getIntWithTag(String tag, String key, int def) {
        return prefs(null, tag).getInt(key, def);
    }

    public void setIntWithTag(String tag, String key, int value) {
        prefs(null, tag).edit().putInt(key, value).apply();
    }
}
