/*
 * Singleton that initialises the Pangle mediation SDK with an app id, a GDPR consent value, a
 * child-directed flag and optional user data. initPlatforSDK builds the config and starts init,
 * then posts the success or failure result to the main thread before calling the base-class
 * handlers. User data is read when the config is built, so setUserData must be called before init
 * for it to take effect.
 */
package com.synovan.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.api.PAGMInitSuccessModel;
import com.bytedance.sdk.openadsdk.api.init.PAGMConfig;
import com.bytedance.sdk.openadsdk.api.init.PAGMSdk;
import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel;
import com.jh.utils.AgeRestrictionUtil;
import com.jh.utils.ConsentManager;
import com.jh.utils.GdprUtil;
import com.jh.utils.LogUtil;

public class PangleInitManager extends BaseSdkInitManager {
    /**
     * Created lazily by getInstance with double-checked locking.
     */
    static PangleInitManager instance;
    /**
     * Applied to the config only when non-empty. The empty default means no user data.
     */
    private String userData = "";

    private PangleInitManager() {
        super();
        TAG = "PangleJHInitManager ";
    }

    public static PangleInitManager getInstance() {
        if (instance == null) {
            synchronized (PangleInitManager.class) {
                if (instance == null) {
                    instance = new PangleInitManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void initPlatforSDK(Context context) {
        log("init start appid " + FIRSTID);
        PAGMConfig config = buildConfig(context , FIRSTID);
        PAGMSdk.init(context, config, new PAGMSdk.PAGMInitCallback() {
            @Override
            public void success(PAGMInitSuccessModel pagmInitSuccessModel) {
                log("init success");
                // The success handler is posted to the main looper, so the base class always
                // handles the result on the main thread, whatever thread the SDK calls back on.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        OnInitSuccess("");
                    }
                });
            }

            @Override
            public void fail(PAGErrorModel error) {
                log("init fail " + error.getErrorCode() + " " + error.getErrorMessage());
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The message is stored before the failure handler runs, so the reason is
                        // already available when the base class is notified.
                        initErrorMsg = error.getErrorMessage();
                        OnInitFaile(error.getErrorMessage());
                    }
                });
            }
        });
    }

    private PAGMConfig buildConfig(Context ctx, String appid) {
        PAGMConfig.Builder configBuilder = new PAGMConfig.Builder()
                .appId(appid)
                .debugLog(false)
                .supportMultiProcess(false);

        boolean isLocationEea = false;
        boolean allowAds = true;

        // When the stable-GDPR check passes, consent follows the user's choice for EEA users only:
        // 1 if personalised ads are allowed, 0 if not. Outside the EEA no consent value is set.
        // When the check fails, consent is set to 1.
        if (isExecuteStableGDPR(ctx)) {
            isLocationEea = GdprUtil.getInstance().isLocationEea(ctx);
            allowAds = GdprUtil.getInstance().isAllowPersonalAds(ctx);
            LogUtil.LogDByDebug("Pangle Adapter 初始化 GDPR是否位于欧盟："
                    + isLocationEea + " GDPR是否同意个性化广告："
                    + allowAds);

            if (isLocationEea) {
                if (allowAds) {
                    configBuilder.setGDPRConsent(1);
                    allowAds = true;
                } else {
                    configBuilder.setGDPRConsent(0);
                    allowAds = false;

                }
            } else {
                allowAds = false;
            }
        } else {
            allowAds = true;
            configBuilder.setGDPRConsent(1);
        }

        LogUtil.LogDByDebug(" TTInitManager UmpDialogUtil setHasUserConsent " + allowAds
                + " getGDPRCustom " + ConsentManager.getInstance().getGDPRCustom()
                + " isLocationEea " + GdprUtil.getInstance().isLocationEea(ctx));

        // The child-directed flag is set only when the user's age is known. Otherwise the builder
        // keeps its default.
        updatePrivacyStates(configBuilder);
        if (!TextUtils.isEmpty(userData)) {
            configBuilder.setUserData(userData);
        }
        return configBuilder.build();
    }
    public PAGMConfig.Builder setChildDirected(boolean value, PAGMConfig.Builder builder) {
        // Maps true to 1 and false to 0, the integer form the builder takes.
        builder.setChildDirected(value ? 1 : 0);
        return builder;
    }

    public void setUserData(String userData) {
        this.userData = userData;
    }

    public PAGMConfig.Builder updatePrivacyStates(PAGMConfig.Builder builder) {
        if (AgeRestrictionUtil.canReturnAge()) {
            setChildDirected(AgeRestrictionUtil.isAgeRestrictedUser() , builder);
        }
        return builder;
    }
}
