/*
 * Resolves a resource identifier by name against the application context through LocaleUtils.
 */
package com.common.common.utils;

import com.common.common.UserAppHelper;

public class LocaleCompat {
    @Deprecated
    public static int getLocaleInt(String name) {
        return LocaleUtils.getInstance().getIdentifier(UserAppHelper.getApplication(), name);
    }
}
