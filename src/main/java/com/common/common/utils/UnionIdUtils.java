/*
 * Stores and reads channel and union IDs in SharedPreferencesUtil under keys that
 * ConfigKeyProvider decodes once at class load. The Umeng app key, AppsFlyer ID and company name
 * are cached lazily in static fields. Preference getters return "" on any exception, and setters
 * only log. The company name is read from ConstantReader's COMPANY_NAME and decrypted with
 * CipherUtils.desDecrypt. Because desDecrypt returns its input on failure, a value that cannot be
 * decrypted is cached as it is. The caches refill only while empty, so an empty result is looked
 * up again on every call.
 */
package com.common.common.utils;

import android.content.Context;
import android.text.TextUtils;

import com.common.common.ConstantReader;
import codec.ConfigKeyProvider;

public class UnionIdUtils {
    /**
     * These static finals are computed during class initialization, so an exception in decode
     * makes the whole class fail to load.
     */
    private final static String channelIdKey = ConfigKeyProvider.decode(new byte[]{},
            new byte[]{});
    private final static String unionIdKey = ConfigKeyProvider.decode(new byte[]{},
            new byte[]{});
    private final static String reservedKey = ConfigKeyProvider.decode(new byte[]{},
            new byte[]{});
    private final static String auxiliaryKey = ConfigKeyProvider.decode(new byte[]{},
            new byte[]{});
    private final static String extraKey = ConfigKeyProvider.decode(new byte[]{}
            , new byte[]{});
    private final static String spareKey = ConfigKeyProvider.decode(new byte[]{},
            new byte[]{});
    private final static String optionalKey = ConfigKeyProvider.decode(new byte[]{},
            new byte[]{});


    /**
     * This is static even though an instance method fills it, so every caller shares one cached
     * value.
     */
    private static String umengAppKey;

    private static UnionIdUtils instance = null;


    private static String appsFlyerId;
    private static String companyName;

    private UnionIdUtils() {
    }

    /**
     * 取友盟AppKey
     *
     * @param context
     */
    public static String getUmengAppKey(Context context) {
        UnionIdUtils unionIdUtils = getInstance();
        // The context argument is not used; the key comes from ConstantReader through the
        // singleton.
        return unionIdUtils.loadUmengAppKey();
    }

    /**
     * 取统计渠道号
     */
    public static String getUnionId(Context context) {
        try {
            SharedPreferencesUtil preference = SharedPreferencesUtil.getInstance();
            // Gives "" when the key is absent as well as when an exception occurs.
            return preference.getString(context, unionIdKey, "");
        } catch (Exception e) {
            AppLogger.error("COM-UnionIdUtils", e.getMessage());
            return "";
        }
    }

    /**
     * 保存渠道ID
     *
     * @param context  上下文
     * @param channeId 渠道ID
     */
    public static void setChannelId(Context context, String channeId) {
        try {
            SharedPreferencesUtil preference = SharedPreferencesUtil.getInstance();
            preference.setString(context, channelIdKey, channeId);
        } catch (Exception e) {
            AppLogger.error("COM-UnionIdUtils", e.getMessage());
        }
    }

    /**
     * 获取归属公司
     */
    public static String getCompanyName() {
        // isEmpty covers both null and "", so a decryption that yields "" is retried on the next
        // call.
        if (TextUtils.isEmpty(companyName)) {
            String encryptedName = ConstantReader.getStringConstant("COMPANY_NAME", "");
            companyName = CipherUtils.desDecrypt(ConfigKeyProvider.decode(new byte[]{},
                    new byte[]{}), encryptedName);
        }
        return companyName;
    }

    /**
     * 取渠道ID
     */
    public static String getChannelId(Context context) {
        try {
            SharedPreferencesUtil preference = SharedPreferencesUtil.getInstance();
            return preference.getString(context, channelIdKey, "");
        } catch (Exception e) {
            AppLogger.error("COM-UnionIdUtils", e.getMessage());
            return "";
        }
    }

    /**
     * 取AppsFlyer ID
     */
    public static String getAppsFlyerId(Context context) {
        if (TextUtils.isEmpty(appsFlyerId)) {
            SharedPreferencesUtil preference = SharedPreferencesUtil.getInstance();
            // Once a non-empty ID is cached, later changes to the APPSFLY_ID preference are not
            // seen until the process restarts.
            appsFlyerId = preference.getString(context, "APPSFLY_ID", "");
        }
        return appsFlyerId;
    }

    /**
     * 保存统计渠道号
     *
     * @param context 上下文
     */
    public static void setUnionId(Context context, String unionId) {
        try {
            SharedPreferencesUtil preference = SharedPreferencesUtil.getInstance();
            preference.setString(context, unionIdKey, unionId);
        } catch (Exception e) {
            AppLogger.error("COM-UnionIdUtils", e.getMessage());
        }
    }

    public static UnionIdUtils getInstance() {
        // The singleton is created lazily. All state lives in static fields, so every instance
        // sees the same values.
        if (instance == null) {
            instance = new UnionIdUtils();
        }

        return instance;
    }

    /**
     * 获取配置文件中友盟key
     */
    public String loadUmengAppKey() {
        if (TextUtils.isEmpty(umengAppKey)) {
            // A missing UMENG_APPKEY gives "" and is therefore read again on each call.
            umengAppKey = ConstantReader.getStringConstant("UMENG_APPKEY", "");
        }
        return umengAppKey;
    }
}
