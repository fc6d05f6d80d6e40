/*
 * Writes game-saved strings into the preferences file COMMON_DATA_STORE, apart from
 * SharedPreferencesUtil's file; save uses apply, so it returns before the write reaches disk.
 */
package com.common.common.utils;

import android.content.Context;

/**
 * Keeps values that the game saves, in a preferences file of their own.
 */
public class DataStore {
    private static final String STORE_NAME = "COMMON_DATA_STORE";
    private static DataStore instance;

    public static synchronized DataStore getInstance() {
        if (instance == null) {
            instance = new DataStore();
        }
        return instance;
    }

    public void save(Context context, String key, String value) {
        context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
