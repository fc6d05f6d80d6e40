/*
 * Opens an app-store details page. For the running app it calls startActivityForResult on an
 * Activity with request code 119, and for any package it calls startActivity from a Context with
 * the new-task flag. When the result for 119 comes back, handleActivityResult stores a comment
 * marker in preferences once. A failed launch shows a no-market hint, as a dialog on a live
 * Activity or otherwise through ErrorReporter. The two safedk_ wrappers log the call and skip a
 * null intent.
 */
package com.common.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.common.common.AppRuntimeConfig;
import com.common.common.R;
import com.common.common.UserAppHelper;
import com.safedk.android.utils.Logger;
import service.DjManager;

public class MarketUtils {

    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 119, the code gotoGooglePlay launches with, is consumed. It returns
        // true whatever resultCode or data hold, which tells the caller the result was handled.
        if (119 == requestCode) {
            String comment = UserAppHelper.getStringPref("COMMENT", "");
            // The marker is written only when nothing is stored yet, so later returns keep the
            // first value.
            if (comment == null || "".equals(comment)) {
                // 尚未记录时写入评论标记
                UserAppHelper.setStringPref("COMMENT", ValueUtils.getCommentValue());
            }
            return true;
        }
        return false;
    }

    /**
     * gotoGooglePlay 跳转至Google play评论
     *
     * @param activity 当前上下文对象
     * @return boolean 状态
     */
    public static boolean gotoGooglePlay(Activity activity) {
        if (activity == null) {
            // Falls back to the current activity and returns false without trying when there is
            // none.
            activity = UserAppHelper.getCurrentActivity();
        }
        if (activity == null) {
            return false;
        }
        boolean isAdd = false;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + UserAppHelper.getApplication().getPackageName()));
        // The entry at index 7 is the target store package. This lookup is outside the try, so an
        // array shorter than eight entries throws to the caller.
        intent.setPackage(AppRuntimeConfig.MARKET_PACKAGES[7]);
        try {
            // Request code 119 ties this launch to handleActivityResult. A missing store app
            // raises an exception that is caught below, and the hint is then shown through the
            // application context.
            safedk_Activity_startActivityForResult_206f42f0b65887e835d87ee52d14d221(activity, intent, 119);
            isAdd = true;
            AppLogger.log("");
        } catch (Exception ex) {
            UserAppHelper.logInfo("跳转失败：Google play 不存在");
            String msg = UserAppHelper.getApplication().getString(R.string.no_market_hint);
            ErrorReporter.getInstance().showMessage(UserAppHelper.getApplication(), msg, true);
        }
        return isAdd;
    }


    private static void showNoMarketHint(final Context context) {
        // A dialog needs an Activity that is not finishing. runOnUiThread keeps dialog creation on
        // the UI thread whatever thread the failure happened on.
        if (context instanceof Activity) {
            Activity act = (Activity) context;
            if (!act.isFinishing()) {
                act.runOnUiThread(() -> showNoMarketDialog(context));
                return;
            }
        }
        // 上下文不满足条件时，直接提示
        String msg = context.getString(R.string.no_market_hint);
        ErrorReporter.getInstance().showMessage(context, msg, true);
    }

    private static void showNoMarketDialog(Context context) {
        DialogHelper.getInstance().showMessageDialog(context, context.getString(R.string.hint),
                context.getString(R.string.no_market_hint));
    }

    public static boolean gotoMarketWithPackage(Context context, String packageName, String marketPackageName) {
        return gotoMarket(context, packageName, marketPackageName, false);
    }

    public static void startDjService(Context context) {
        DjManager.start(context);
    }

    public static boolean gotoMarketForComment(Context context) {
        // Uses the process name as the package id and an empty market package, so the default
        // store entry from MARKET_PACKAGES is chosen.
        return gotoMarket(context, UserAppHelper.getProcessName(context), "", true);
    }

    public static boolean gotoMarket(Context context, String packageName, String marketAPK,
                                     boolean fromComment) {
        AppLogger.debug("UserFeedbackUtils", "gotoMarket-> packageName:" + packageName
                + ",marketPackageName:" + marketAPK + ",isComment:" + fromComment);
        // 使用传音ID打包的不需要再跳转到各个应用市场
        String channel = ChannelUtil.getInstance().getChannel();
        boolean isAdd = false;
        // This check runs before any side effect, so these channels neither disable data
        // collection nor launch anything.
        if (channel != null && channel.contains("chuanyin")) {
            AppLogger.debug("UserFeedbackUtils", "传音官方要求，需要移除所有会引导用户跳转到三方应用");
            return false;
        }
        // Data collection is switched off before the launch and stays off even if the launch
        // fails.
        UserAppHelper.setDataCollectEnabled(false);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the launch work when context is not an Activity, for example the
        // application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse("market://details?id=" + packageName));
        // A null or empty marketAPK falls back to the same default store package that
        // gotoGooglePlay uses.
        intent.setPackage(TextUtils.isEmpty(marketAPK) ? AppRuntimeConfig.MARKET_PACKAGES[7] : marketAPK);
        UserAppHelper.logInfo("");
        try {
            safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, intent);
            isAdd = true;
            UserAppHelper.logInfo("");
        } catch (Exception ex) {
            UserAppHelper.logInfo("跳转失败：Google play 不存在");
            showNoMarketHint(context);
        }
        return isAdd;
    }

    public static void safedk_Activity_startActivityForResult_206f42f0b65887e835d87ee52d14d221(Activity activity, Intent intent, int requestCode){
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) return;
        // The requestCode passes through unchanged, so the 119 from gotoGooglePlay reaches
        // onActivityResult.
        activity.startActivityForResult(intent, requestCode);
    }

    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent){
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) return;
        context.startActivity(intent);
    }
}
