/*
 * Keeps one application-wide Context behind a weak reference, so getContext returns null before
 * setContext is called or once that Context is collected.
 */
package com.common.common.utils;

import android.content.Context;

import java.lang.ref.WeakReference;

public class AppContextHolder {
    private static WeakReference<Context> contextRef;

    public static void setContext(Context context) {
        contextRef = new WeakReference<>(context);
    }

    public static Context getContext() {
        if (contextRef != null) {
            return contextRef.get();
        } else {
            return null;
        }
    }
}
