/*
 * start only writes a debug line naming the context's package under the COM-DjManager tag; no
 * service is launched. It calls getPackageName on the context, so the context must be non-null.
 */
package service;

import android.content.Context;

import com.common.common.utils.AppLogger;

/**
 * Starts the Dj service (MarketUtils.startDjService). Its one caller and its names do not tell what
 * that service is or does, so starting it only logs the request.
 */
public class DjManager {
    public static void start(Context context) {
        AppLogger.d("COM-DjManager", "start in " + context.getPackageName());
    }
}
