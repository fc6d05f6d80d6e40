/*
 * Keeps the callback passed to init in a static field. Each call to init replaces the previous
 * one.
 */
package com.common.common.store;

/**
 * The SDK's store module, started once with the app's callback.
 */
public class CMStore {
    private static CMStoreCallback callback;

    public static void init(android.content.Context context, CMStoreCallback storeCallback) {
        callback = storeCallback;
        // The callback is used at once, so a null callback throws here.
        callback.log("COM-CMStore", "init in " + context.getPackageName() + ", debug=" + callback.isDebug());
    }
}
