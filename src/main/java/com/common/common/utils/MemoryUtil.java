/*
 * Returns the lowMemory flag of a fresh ActivityManager.MemoryInfo obtained through
 * DevicesUtils.memoryInfo.
 */
package com.common.common.utils;

import android.content.Context;

/**
 * Whether the system reports the device low on memory.
 */
public class MemoryUtil {
    public static boolean isLowMemory(Context context) {
        return DevicesUtils.memoryInfo(context).lowMemory;
    }
}
