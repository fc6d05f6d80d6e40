/*
 * Reads the first configured locale and string resource ids from a Context on every call; the
 * singleton itself holds no state.
 */
package com.common.common.utils;

import android.content.Context;

import java.util.Locale;

/**
 * The app's current locale and its localised string resources.
 */
public class LocaleUtils {
    private static LocaleUtils instance;

    public static synchronized LocaleUtils getInstance() {
        if (instance == null) {
            instance = new LocaleUtils();
        }
        return instance;
    }

    /** The locale as "language_COUNTRY". */
    public String getLocale(Context context) {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        // Locale.toString joins only the parts that are present, so a locale with no country gives
        // just "en".
        return locale.toString();
    }

    /** The id of the app's string resource of that name, or 0. */
    public int getIdentifier(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }
}
