/*
 * Supplies SDK settings from two sources: public static fields of a constant class read by
 * reflection, and a JSON map parsed from the sdk.config asset. init should run first. It fills the
 * cached map and switches the class name to the production constant class when that class loads,
 * otherwise leaving the test class in place. The typed getters look a field up by name and return
 * the caller's default on any failure, while getValue reads only the cached map.
 */
package com.sdk.common;

import androidx.annotation.Keep;

import com.common.common.ConstantReader;
import com.common.common.UserAppHelper;
import com.common.common.utils.AppLogger;
import json.JsonHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Map;

/**
 * Constant 常量读取类，读取时是直接使用反射
 *
 */
@Keep
public class SdkConstantReader {

    /**
     * 当前广告sdk版本号
     */
    public static final String                      SDK_VERSION           = "2.0.7";

    /**
     * 渠道对应的应用商店包名，与 PUB_CHANNEL_TAGS 一一对应
     */
    public static final String[]                    PUB_CHANNEL_APPS      = { "app.aligame.cn",
            "cn.goapk.market", "com.baidu.appsearch", "com.aspire.mm", "com.egame",
            "com.infinit.wostore.ui", "com.gionee.aora.market", "com.android.vending",
            "com.hiapk.marketpho", "com.huawei.appmarket", "com.qiyi.video", "com.lenovo.leos.appstore",
            "com.letv.app.appstore", "com.market2345", "com.qihoo.appstore", "com.m4399.gamecenter",
            "com.meizu.store", "com.mumayi.market.ui", "cn.ninegame.gamemanager.yz", "com.oppo.market",
            "com.sec.android.app.samsungapps", "com.sogou.androidtool",
            "com.tencent.android.qqdownloader", "com.bbk.appstore", "com.wandoujia.phoenix2",
            "com.xiaomi.market", "com.yingyonghui.market", "com.joinme.maindaemon", "com.amazon.venezia"

    };

    /**
     * Holds 29 entries, the same count as PUB_CHANNEL_APPS; the tag at index i pairs with the
     * store package at the same index.
     */
    public static final String[]                    PUB_CHANNEL_TAGS      = { "ali", "anzhi", "baidu",
            "yidong", "tianyi", "liantong", "jinli", "google", "anzhuo", "huawei", "iqiyi", "lianxiang",
            "letv", "2345", "360", "4399", "meizu", "mumayi", "jiuyou", "oppo", "samsung", "sougou",
            "tencent", "vivo", "wandoujia", "xiaomi", "yingyonghui", "zte", "amazon" };

    /**
     * Class names tried by init; the first is used when Class.forName finds it, and the second is
     * the fallback and also the starting value of ConstantclassName.
     */
    static String                                   ConstantClass         = "com.sdk.common.Constant";
    static String                                   ConstantClass_Test    = "com.sdk.common.ConstantTest";
    public static String                            ConstantclassName     = "com.sdk.common.ConstantTest";

    private static final String                     TAG                   = "COM-ConstantReader";

    /**
     * sdk.config 解析结果缓存
     */
    private static Map<String, Object>              constantCacheMap;

    /**
     * Loads the class and reads a public static field on each call. A missing class or field, a
     * non-boolean value or a null value (which fails on unboxing) all end in the catch and return
     * initValue.
     */
    public static boolean getAdsContantValueBool(String field, boolean initValue) {
        Class clazz;
        try {
            clazz = Class.forName(ConstantclassName);
            Field localField = clazz.getField(field);
            return (Boolean) localField.get(clazz);
        } catch (Exception e) {
            AppLogger.e(ConstantReader.class.getName(),
                    String.format(Locale.ENGLISH, "COMConstant不存在%s变量", field));
            return initValue;
        }
    }

    /**
     * Same lookup as the boolean getter; a field declared as long, for example, fails the Integer
     * cast and the default is returned.
     */
    public static int getAdsContantValueInt(String field, int initValue) {
        Class clazz;
        try {
            clazz = Class.forName(ConstantclassName);
            Field localField = clazz.getField(field);
            return (Integer) localField.get(clazz);
        } catch (Exception e) {
            AppLogger.e(ConstantReader.class.getName(),
                    String.format(Locale.ENGLISH, "COMConstant不存在%s变量", field));
            return initValue;
        }
    }

    /**
     * Unlike the primitive getters, a field holding null is returned as null instead of the
     * default.
     */
    public static String getAdsContantValueString(String field, String initValue) {
        Class clazz;
        try {
            clazz = Class.forName(ConstantclassName);
            Field localField = clazz.getField(field);
            return (String) localField.get(clazz);
        } catch (Exception e) {
            AppLogger.e(ConstantReader.class.getName(),
                    String.format(Locale.ENGLISH, "COMConstant不存在%s变量", field));
            return initValue;
        }
    }

    /**
     * 获取配置文件数据
     */
    public static String getValue(String key) {
        // Values come back through toString, and Gson reads JSON numbers into a Map as Double, so
        // 3 becomes "3.0". A missing key returns null, as does every key when the map failed to
        // load, which also logs a warning.
        if (constantCacheMap != null) {//若cache配置文件正常，则先取内存,若异常则直接返回为null
            if (constantCacheMap.get(key) != null)
                return constantCacheMap.get(key).toString();
        } else {
            AppLogger.warn(TAG, "配置文件出错");
        }
        return null;
    }

    /**
     * 判断内置constant类是否可以加载，不存在时使用测试constant类
     */
    public static void init() {
        // The map is parsed again on every init call and becomes null if the asset is missing or
        // invalid.
        constantCacheMap = parseConstantJson();
        try {
            Class.forName(SdkConstantReader.ConstantClass);
            ConstantclassName = SdkConstantReader.ConstantClass;
            AppLogger.d(TAG, "COMConstant加载成功");
        } catch (Exception e) {
            ConstantclassName = SdkConstantReader.ConstantClass_Test;
        }
    }

    /**
     * 解析配置文件中的SDK配置
     */
    private static Map<String, Object> parseConstantJson() {
        InputStream open = null;
        InputStreamReader in = null;
        BufferedReader bufferedReader = null;
        try {
            // Any exception while reading or parsing, including a missing asset, is caught and the
            // method returns null.
            open = UserAppHelper.getApplication().getAssets().open("sdk.config");
            in = new InputStreamReader(open);
            bufferedReader = new BufferedReader(in);
            String line;
            StringBuffer buffer = new StringBuffer();
            // Lines are joined without separators, which is harmless for JSON because newlines
            // between tokens are only whitespace.
            while ((line = bufferedReader.readLine()) != null) {
                buffer.append(line);
            }
            // An empty file makes Gson return null rather than throw, so the cache is null in that
            // case too.
            return JsonHelper.GSON.fromJson(buffer.toString(), Map.class);
        } catch (Exception e) {
            AppLogger.d(TAG, "配置文件解析失败, 检查是否没有配置:" + e.getMessage());
        } finally {
            // Each stream is closed in its own try, so one failing close does not skip the others.
            if (open != null) {
                try {
                    open.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        // Reached only after an exception, since the success path returns inside the try.
        return null;
    }
}
