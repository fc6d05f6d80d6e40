/*
 * The app implements this so the store can get a context, the debug flag and a logger.
 */
package com.common.common.store;

import android.content.Context;

/**
 * What the store asks of the app: its context, whether it is debugging, and a log.
 */
public interface CMStoreCallback {
    Context getContext();

    boolean isDebug();

    void log(String tag, String msg);
}
