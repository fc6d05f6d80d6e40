/*
 * Reads public static constants by name through reflection. It returns the caller's default
 * whenever the class or the field cannot be read, or the value has the wrong type. Two classes are
 * looked up lazily and cached in static fields. One is shared by the boolean, int and string
 * getters. The other is a separate pay-constant class, used only by getPayStringConstant, which
 * also reports a failed lookup through ErrorReporter before falling back.
 */
package com.common.common;

import com.common.common.utils.AppLogger;
import com.common.common.utils.ErrorReporter;

public class ConstantReader {
    static String className = "";
    static String defaultClassName = "com.pay.PayConstant";
    static Class<?> payConstantClass;
    static Class<?> cachedClass;

    public static boolean getBooleanConstant(String key, boolean defaultValue) {
        try {
            // The class is resolved once, and later calls reuse cachedClass. If the lookup fails,
            // cachedClass stays null, so each call retries and then falls back to defaultValue.
            if (cachedClass == null) {
                cachedClass = Class.forName(className);
            }
            // get on a static field ignores its argument. The cast unboxes the value, so a field
            // of another type throws and the default is returned.
            return (boolean) cachedClass.getField(key).get(cachedClass);
        } catch (Exception ex) {
            AppLogger.w("" + key + "");
            return defaultValue;
        }
    }

    public static int getIntConstant(String key, int defaultValue) {
        try {
            if (cachedClass == null) {
                cachedClass = Class.forName(className);
            }
            return (int) cachedClass.getField(key).get(cachedClass);
        } catch (Exception ex) {
            AppLogger.d(ConstantReader.class.getName(), "" + key + "");
            return defaultValue;
        }
    }

    public static String getPayStringConstant(String key, String gameId, String defaultValue) {
        try {
            if (payConstantClass == null) {
                payConstantClass = Class.forName(defaultClassName);
            }
            return (String) payConstantClass.getField(key).get(payConstantClass);
        } catch (Exception ex) {
            String errMsg = "警告，PayConstant不存在" + defaultValue + "变量，此包不能发布！！！";
            ErrorReporter.getInstance().report(errMsg);
            AppLogger.w(errMsg);
            return defaultValue;
        }
    }

    public static String getStringConstant(String key, String defaultValue) {
        try {
            if (cachedClass == null) {
                cachedClass = Class.forName(className);
            }
            return (String) cachedClass.getField(key).get(cachedClass);
        } catch (Exception ex) {
            AppLogger.w("" + key + "");
            return defaultValue;
        }
    }

}
