/*
 * Keeps a process-wide cache for the SDK: a folder under the app's cache directory, the extras of
 * each intent passed to handleIntent keyed by that intent's action, and the last launch time in
 * SharedPreferencesUtil's default file. Callers reach it through getInstance, and getExtraInfo
 * only returns what handleIntent stored earlier in the same process.
 */
package com.common.common.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.common.common.UserAppHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's cache: its folder and files, the extras of the intents the app was opened with
 * (by intent action), and the time of the last launch.
 */
public class CacheManager {
    private static final String LAST_LAUNCH_KEY = "LAST_LAUNCH_TIME";
    private static CacheManager instance;
    /**
     * A concurrent map, so intents handled on one thread can be read on another; as a
     * ConcurrentHashMap it rejects null keys, so getExtraInfo(null) throws.
     */
    private final Map<String, Map<String, Object>> extraInfo = new ConcurrentHashMap<>();

    public static synchronized CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

    public String getStoragePath() {
        File dir = new File(UserAppHelper.getApplication().getCacheDir(), "common");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public void handleIntent(Intent intent) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null) {
            return;
        }
        Map<String, Object> info = new HashMap<>();
        for (String key : extras.keySet()) {
            info.put(key, extras.get(key));
        }
        // An intent with no action is stored under the text "null", and a later intent with the
        // same action replaces the earlier extras.
        extraInfo.put(String.valueOf(intent.getAction()), info);
    }

    public Map<String, Object> getExtraInfo(String type) {
        return extraInfo.get(type);
    }

    public void removeCacheFile(String key) {
        new File(getStoragePath(), key).delete();
    }

    public void notifyAppLaunch(Context context) {
        SharedPreferencesUtil.getInstance().setLong(context, LAST_LAUNCH_KEY, System.currentTimeMillis());
    }
}
