/*
 * Wraps two private SharedPreferences files, the Cocos2dx file and a game user file, behind a
 * single lazily created instance. Every put writes the same key and value to both files. Every get
 * checks the user file first, then the Cocos2dx file, then PrefsStore's raw lookup for the
 * Cocos2dx file, and finally returns the caller's default.
 */
package com.common.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.common.common.store.PrefsStore;

/**
 * Cocos SharedPreferences
 */
public class GamePrefs {

    private static volatile GamePrefs instance;
    private SharedPreferences cocosPrefs;
    private SharedPreferences userPrefs;

    private GamePrefs(Context context) {
        // Uses the application context, so the instance created by the first caller serves every
        // later caller regardless of the context they pass.
        cocosPrefs = context.getApplicationContext().getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
        userPrefs = context.getApplicationContext().getSharedPreferences("GameUserPrefsFile", Context.MODE_PRIVATE);
    }

    public static GamePrefs getInstance(Context context) {
        if (instance == null) {
            synchronized (GamePrefs.class) {
                if (instance == null) {
                    instance = new GamePrefs(context);
                }
            }
        }
        return instance;
    }

    //Boolean取值
    public boolean getBoolean(String key, boolean def) {
        // contains() is checked first, so a key present in the user file wins even over a
        // different value in the Cocos2dx file.
        if (userPrefs.contains(key)) {
            return userPrefs.getBoolean(key, false);
        }
        if (cocosPrefs.contains(key)) {
            return cocosPrefs.getBoolean(key, def);
        }
        // Last resort for keys neither file reports: PrefsStore parses a raw stored value, and
        // hasValue decides whether it is usable.
        String value = PrefsStore.getRaw("Cocos2dxPrefsFile", key);
        if (PrefsStore.hasValue(value)) {
            return PrefsStore.getBooleanValue(value, def);
        }
        return def;
    }

    //String赋值
    public void putString(String key, String value) {
        // apply() writes asynchronously, so each file's in-memory value is updated right away
        // while disk persistence follows later.
        userPrefs.edit().putString(key, value).apply();
        cocosPrefs.edit().putString(key, value).apply();
    }

    //Boolean赋值
    public void putBoolean(String key, boolean value) {
        userPrefs.edit().putBoolean(key, value).apply();
        cocosPrefs.edit().putBoolean(key, value).apply();
    }

    //String取值
    public String getString(String key, String def) {
        if (userPrefs.contains(key)) {
            return userPrefs.getString(key, null);
        }
        if (cocosPrefs.contains(key)) {
            return cocosPrefs.getString(key, null);
        }
        String value = PrefsStore.getRaw("Cocos2dxPrefsFile", key);
        if (PrefsStore.hasValue(value)) {
            return PrefsStore.getStringValue(value, def);
        }
        return def;
    }

    //Int整型取值
    public int getInt(String key, int def) {
        if (userPrefs.contains(key)) {
            return userPrefs.getInt(key, def);
        }
        if (cocosPrefs.contains(key)) {
            return cocosPrefs.getInt(key, def);
        }
        String value = PrefsStore.getRaw("Cocos2dxPrefsFile", key);
        if (PrefsStore.hasValue(value)) {
            return PrefsStore.getIntValue(value, def);
        }
        return def;
    }

    //Int整型赋值
    public void putInt(String key, int value) {
        userPrefs.edit().putInt(key, value).apply();
        cocosPrefs.edit().putInt(key, value).apply();
    }
}
