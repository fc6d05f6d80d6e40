/*
 * A lazily created singleton that passes version code, name and tag lookups to AppInfoHelper.
 * saveLastUseVersion stores the current version tag under LAST_USE_VERSION in
 * SharedPreferencesUtil.
 */
package com.common.common.utils;

import android.content.Context;
import appinfo.AppInfoHelper;

public class VersionManager {
    private static VersionManager instance;

    private VersionManager() {
    }

    public static VersionManager getInstance() {
        if (instance == null) {
            instance = new VersionManager();
        }
        return instance;
    }

    public int getVersionCode(Context context) {
        return AppInfoHelper.getVersionCode(context);
    }

    /**
     * 保存上一次使用版本号
     *
     * @param context
     */
    public void saveLastUseVersion(Context context) {
        // The stored value is the version tag, not the numeric code, so readers of
        // LAST_USE_VERSION must compare it with getVersionTag.
        String verCode = getVersionTag(context);
        SharedPreferencesUtil.getInstance().setString(context, "LAST_USE_VERSION",
                verCode);
    }

    public String getVersionName(Context context) {
        return AppInfoHelper.getVersionName(context);
    }

    /**
     * 获取版本号标识
     *
     * @param context
     */
    public String getVersionTag(Context context) {
        return AppInfoHelper.getVersionTag(context);
    }
}
