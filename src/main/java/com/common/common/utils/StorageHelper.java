/*
 * A singleton over stateless queries and one stored value: getInstallVersion writes the first
 * version tag it obtains into SharedPreferencesUtil's default file and returns that value on every
 * later call.
 */
package com.common.common.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.io.File;

/**
 * The app's storage: file status, the space the app takes, and the version and time it was installed.
 */
public class StorageHelper {
    private static final int FILE_MISSING = 0;
    private static final int FILE_READABLE = 1;
    private static final int FILE_UNREADABLE = -1;
    private static final String INSTALL_VERSION_KEY = "INSTALL_VERSION";
    private static StorageHelper instance;

    public static synchronized StorageHelper getInstance() {
        if (instance == null) {
            instance = new StorageHelper();
        }
        return instance;
    }

    public int getFileStatus(Context context, File file) {
        // Gives FILE_MISSING (0) for a null or absent file, and otherwise FILE_READABLE (1) or
        // FILE_UNREADABLE (-1); the context is not used.
        if (file == null || !file.exists()) {
            return FILE_MISSING;
        }
        return file.canRead() ? FILE_READABLE : FILE_UNREADABLE;
    }

    /** Bytes under the app's data folder. */
    public long getStorageSize(Context context) {
        return sizeOf(new File(context.getApplicationInfo().dataDir));
    }

    private static long sizeOf(File file) {
        File[] children = file.listFiles();
        // listFiles returns null for plain files and for folders that cannot be listed, so both
        // count by their length; a listable folder counts only the sum of its children, taken
        // recursively.
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }

    /** The version tag the app had when first started, kept from then on. */
    public synchronized String getInstallVersion(Context context) {
        String version = SharedPreferencesUtil.getInstance().getString(context, INSTALL_VERSION_KEY, "");
        // Synchronized, so two first calls store one tag; an empty stored value counts as unset,
        // so an empty tag is fetched again on every call.
        if (TextUtils.isEmpty(version)) {
            version = VersionManager.getInstance().getVersionTag(context);
            SharedPreferencesUtil.getInstance().setString(context, INSTALL_VERSION_KEY, version);
        }
        return version;
    }

    public long getInstallTime(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
