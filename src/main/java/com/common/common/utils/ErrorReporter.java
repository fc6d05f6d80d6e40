/*
 * Error reports go to AppLogger.e under TAG and, when they are shown, to a toast posted on the
 * main looper, so any thread may call. showWarning always does both, while report(context,
 * message, show) shows the toast only when show is true. The two setters write to
 * SharedPreferencesUtil's default file.
 */
package com.common.common.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Reports the SDK's configuration errors: each is logged, and shown to the developer as a toast
 * where asked. Also keeps the user's policy answers and the SDK configuration value.
 */
public class ErrorReporter {
    private static final String TAG = "COM-ErrorReporter";
    private static final String SDK_CONFIG_KEY = "SDK_CONFIG";
    private static ErrorReporter instance;

    public static synchronized ErrorReporter getInstance() {
        if (instance == null) {
            instance = new ErrorReporter();
        }
        return instance;
    }

    public void report(String message) {
        AppLogger.e(TAG, message);
    }

    public void report(Context context, String message, boolean show) {
        report(message);
        if (show) {
            showMessage(context, message, true);
        }
    }

    public void showMessage(Context context, String message, boolean longDuration) {
        // A null context shows nothing, though the report overloads have already logged the
        // message by then.
        if (context == null) {
            return;
        }
        // A toast has to be made on a looper thread, hence the post to the main looper; the toast
        // appears after this method returns.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, message,
                longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show());
    }

    public void showWarning(Context context, String message) {
        report(message);
        showMessage(context, message, true);
    }

    public void setPolicyFlag(Context context, String key, boolean isAgree) {
        SharedPreferencesUtil.getInstance().setBoolean(context, key, isAgree);
    }

    public void configure(Context context, String value) {
        SharedPreferencesUtil.getInstance().setString(context, SDK_CONFIG_KEY, value);
    }
}
