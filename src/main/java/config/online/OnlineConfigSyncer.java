/*
 * Runs one sync cycle. requestSync decides from the store's remaining TTL whether to call
 * fetchConfig, which builds the request address and hands it to VolleySingleton; onResponse then
 * writes params, AB values, hash, TTL and version to the store, marks it ready, and only then
 * notifies the listeners. On a network or parse failure the listeners are not told. The store and
 * the registry are passed in, not created here, and other parts of the SDK share them.
 */
package config.online;

import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.VolleySingleton;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import appinfo.AppInfoHelper;
import json.JsonHelper;

/**
 * Fetches the online config from the config server (the address is the manifest meta-data
 * "ONLINE_CONFIG_URL") through the Volley fork, as the function "remotecfg". The answer is a JSON
 * object: "params" (left out when the config under the sent "hash" is unchanged), "ab", "ttl" (ms),
 * "version" and "hash". It is handed to the store, and the listeners are told.
 */
class OnlineConfigSyncer {
    private static final String URL_KEY = "ONLINE_CONFIG_URL";
    private static final String FUNC_NAME = "remotecfg";
    private final Application application;
    private final OnlineConfigStore store;
    private final ConfigListenerRegistry listeners;
    /**
     * Holds the keys reportKey has already logged; the concurrent set keeps the once-only check
     * across threads, since add gives false for a repeat.
     */
    private final Set<String> reportedKeys = ConcurrentHashMap.newKeySet();

    OnlineConfigSyncer(Application application, OnlineConfigStore store, ConfigListenerRegistry listeners) {
        this.application = application;
        this.store = store;
        this.listeners = listeners;
    }

    /** Records an AB key the app has read, once. */
    void reportKey(String key) {
        if (key != null && store.getAbKeys().contains(key) && reportedKeys.add(key)) {
            OnlineConfigUtil.log("AB key read: " + key);
        }
    }

    void fetchConfig() {
        Bundle metaData = AppInfoHelper.getApplicationInfo(application).metaData;
        String url = metaData == null ? null : metaData.getString(URL_KEY);
        if (TextUtils.isEmpty(url)) {
            OnlineConfigUtil.log("no config address (" + URL_KEY + ")");
            return;
        }
        String hash = store.getRequestHash();
        if (!TextUtils.isEmpty(hash)) {
            // Sending the stored hash lets the server leave out params when nothing has changed;
            // appendQueryParameter encodes the hash and keeps any query the address already has.
            url = Uri.parse(url).buildUpon().appendQueryParameter("hash", hash).build().toString();
        }
        VolleySingleton.getString(url, FUNC_NAME, this::onResponse,
                error -> OnlineConfigUtil.log("fetch failed, cached params stay: " + error));
    }

    private void onResponse(String body) {
        try {
            JsonObject response = JsonParser.parseString(body).getAsJsonObject();
            JsonElement ab = response.get("ab");
            JsonObject abJson = ab != null && ab.isJsonObject() ? ab.getAsJsonObject() : null;
            JsonElement params = response.get("params");
            // A params object goes through applyUncachedRequest; absent or non-object params take
            // applyCachedRequest with just the AB object, which is null when ab is missing or is
            // not an object.
            if (params != null && params.isJsonObject()) {
                store.applyUncachedRequest(application, params.getAsJsonObject(), abJson);
            } else {
                store.applyCachedRequest(application, abJson);
            }
            JsonElement hash = response.get("hash");
            if (hash != null && hash.isJsonPrimitive()) {
                store.saveRequestHash(hash.getAsString());
            }
            store.setTtl(response.get("ttl"));
            store.setVersion(response.get("version"));
            // Listeners run only after every store write and markReady, so a listener that reads
            // the store sees this answer's values.
            store.markReady();
            listeners.notifyListeners();
        } catch (RuntimeException e) {
            OnlineConfigUtil.log("bad config answer: " + e.getMessage());
        }
    }

    /** Applies the stored params and AB values again. */
    void reloadCache() {
        store.getAllParams();
        Map<String, String> ab = store.getAbValues();
        store.applyCachedRequest(application, ab == null ? null : JsonHelper.GSON.toJsonTree(ab).getAsJsonObject());
    }

    /** Fetches when forced or when the config's TTL has run out; answers whether it fetched. */
    boolean requestSync(boolean force) {
        // With force false and, say, 5000 ms left, nothing is fetched and false is returned; at 0
        // or less it fetches. True means a fetch was started, not that it succeeded or was even
        // sent, because fetchConfig returns early when there is no address.
        if (!force && store.getRemainingTtl() > 0) {
            return false;
        }
        fetchConfig();
        return true;
    }
}
