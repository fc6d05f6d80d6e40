/*
 * Holds one process-wide instance that lazily fetches the device info string from
 * DeviceInfoProvider and keeps it. The fetch is repeated on each getValue call for as long as the
 * stored value is null or empty.
 */
package com.common.common.utils;

import android.text.TextUtils;

import device.DeviceInfoProvider;

/**
 * 缓存device信息
 */

public class DeviceInfoCache {
    private static volatile DeviceInfoCache instance;
    private String value;
    private DeviceInfoCache() {
    }

    public static DeviceInfoCache getInstance() {
        if(instance == null) {
            // Double-checked locking; the volatile field makes the constructed instance visible to
            // other threads.
            synchronized (DeviceInfoCache.class) {
                if(instance == null) {
                    instance = new DeviceInfoCache();
                }
            }
        }
        return instance;
    }
    public String getValue() {
        if(TextUtils.isEmpty(value)) {
            value = DeviceInfoProvider.getDeviceInfo();
        }
        return value;
    }

}
