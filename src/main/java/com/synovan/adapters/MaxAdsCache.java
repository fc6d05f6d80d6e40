/*
 * Process-wide, thread-safe cache of MaxAdWrapper objects keyed by string id. All three methods
 * ignore null or empty keys, and putMaxAds also ignores a null wrapper, because ConcurrentHashMap
 * rejects nulls.
 */
package com.synovan.adapters;

import android.text.TextUtils;

import java.util.concurrent.ConcurrentHashMap;

public class MaxAdsCache {
    private static final ConcurrentHashMap<String, MaxAdWrapper> maxAdsConcurrentHashMap = new ConcurrentHashMap<>();

    /**
     * Returns null for an empty id or for an id that was never stored.
     */
    public static MaxAdWrapper getMaxAds(String id) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        return maxAdsConcurrentHashMap.get(id);
    }

    public static void putMaxAds(String key, MaxAdWrapper valueWrapper) {
        if (TextUtils.isEmpty(key) || valueWrapper == null) {
            return;
        }
        maxAdsConcurrentHashMap.put(key, valueWrapper);
    }

    public static void removeMaxAds(String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        maxAdsConcurrentHashMap.remove(key);
    }
}
