/*
 * Reads Android system properties through reflection on android.os.SystemProperties. The class and
 * its methods are looked up once and cached in static fields. getInt calls initReflection first,
 * and any lookup or invocation failure prints the stack trace and leaves the caller's default in
 * place.
 */
package com.common.common.utils;

import java.lang.reflect.Method;

/**
 * 反射获取SystemProperties.get和getInt
 */
public class SystemPropertiesReader {

    private static Class<?> systemPropertiesClass;
    private static Method getMethod;
    private static Method getIntMethod;

    public static int getInt(String key, int def) {
        initReflection();
        // The default is boxed first so a failed invoke, including one on a null method after
        // failed initialisation, still returns def.
        Object o = def;
        try {
            o = getIntMethod.invoke(systemPropertiesClass, key, def);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (Integer) o;
    }

    private static void initReflection() {
        try {
            // The class reference is the only guard, so a failure after the class loads leaves
            // later calls without the methods.
            if (systemPropertiesClass == null) {
                systemPropertiesClass = Class.forName("android.os.SystemProperties");
                getMethod = systemPropertiesClass.getDeclaredMethod("get", String.class);
                getIntMethod = systemPropertiesClass.getDeclaredMethod("getInt", String.class, int.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
