package com.common.common.utils;

import com.common.common.UserAppHelper;

public class LocaleCompat {
    @Deprecated
    public static int getLocaleInt(String nameSStrZh0) {
        return LocaleUtils.getInstance().getIdentifier(UserAppHelper.getApplication(), nameSStrZh0);
    }
}
