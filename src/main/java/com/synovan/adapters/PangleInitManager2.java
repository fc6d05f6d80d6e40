/*
 * Holds one shared instance that initializes the Pangle SDK and fetches bidding tokens.
 * getInstance creates the instance lazily with double-checked locking on a volatile field.
 * initPlatforSDK builds a PAGConfig for the base class's FIRSTID app id, adding GDPR consent, the
 * age check hook, and optional user data and adx id. It then calls PAGSdk.init and passes the
 * result to the base class's OnInitSuccess or OnInitFaile on the main thread. Values given to
 * setUserData and setAdxId affect only configs built after those calls. getBiddingToken is
 * separate from init and hands its result to a BidTokenCallback2.
 */
package com.synovan.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.api.bidding.PAGBiddingRequest;
import com.bytedance.sdk.openadsdk.api.init.PAGBidCallback;
import com.bytedance.sdk.openadsdk.api.init.PAGBidError;
import com.bytedance.sdk.openadsdk.api.init.PAGConfig;
import com.bytedance.sdk.openadsdk.api.init.PAGSdk;
import com.common.common.UserApp;
import com.jh.utils.AgeRestrictionUtil;
import com.jh.utils.ConsentManager;
import com.jh.utils.LogUtil;

public class PangleInitManager2 extends BaseSdkInitManager {
    static volatile PangleInitManager2 instance;
    /**
     * The same array object is returned on every call, so callers share it.
     */
    private int[] PROHIBITED_ADZ_PLAT_ID = { 5 };
    private String userData = "";
    private String adxId = "";

    public static PangleInitManager2 getInstance() {
        if (instance == null) {
            synchronized (PangleInitManager2.class) {
                if (null == instance) {
                    instance = new PangleInitManager2();
                }
            }
        }
        return instance;
    }

    private PangleInitManager2() {
        TAG = "TTInitManager ";
    }

    @Override
    public int[] getProhibitedAdzPlatId() {
        return PROHIBITED_ADZ_PLAT_ID;
    }

    @Override
    public void initPlatforSDK(Context ctx) {
        PAGSdk.init(ctx, buildConfig(ctx, FIRSTID), new PAGSdk.PAGInitCallback() {
            @Override
            public void success() {
                // Both outcomes are posted to the main looper, so the base init callbacks run on
                // the main thread whichever thread the SDK calls back on.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        OnInitSuccess("");
                    }
                });
            }

            @Override
            public void fail(final int code, final String msg) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Code and message are joined with no separator, e.g. 4000 and "timeout"
                        // give "4000timeout".
                        initErrorMsg = code + msg;
                        OnInitFaile(code + msg);
                    }
                });
            }
        });
    }

    private PAGConfig buildConfig(Context ctx, String appId) {
        PAGConfig.Builder builder = new PAGConfig.Builder()
                .appId(appId)
                .supportMultiProcess(false);
        boolean hasUserConsent = false;
        // When the GDPR check applies, consent requires both being in the EEA and allowing
        // personal ads, and the consent flag is set only for EEA users (1 or 0). Otherwise consent
        // is assumed and the flag is set to 1.
        if (isExecuteStableGDPR(ctx)) {
            boolean isLocationEea = com.jh.utils.GdprUtil.getInstance().isLocationEea(ctx);
            boolean isAllowPersonalAds = com.jh.utils.GdprUtil.getInstance().isAllowPersonalAds(ctx);
            LogUtil.LogDByDebug("Pangle Adapter 初始化 GDPR是否位于欧盟：" + isLocationEea + " GDPR是否同意个性化广告：" + isAllowPersonalAds);
            if (isLocationEea && isAllowPersonalAds) {
                hasUserConsent = true;
            }
            if (isLocationEea) {
                builder.setGDPRConsent(hasUserConsent ? 1 : 0);
            }
        } else {
            hasUserConsent = true;
            builder.setGDPRConsent(1);
        }
        LogUtil.LogDByDebug(" TTInitManager UmpDialogUtil setHasUserConsent " + hasUserConsent + " getGDPRCustom "
                + ConsentManager.getInstance().getGDPRCustom()
                + " isLocationEea " + com.jh.utils.GdprUtil.getInstance().isLocationEea(ctx));
        builder = updatePrivacyStates(builder);
        // Empty values, including the initial "", are not passed to the builder.
        if (!TextUtils.isEmpty(userData)) {
            builder.setUserData(userData);
        }
        if (!TextUtils.isEmpty(adxId)) {
            builder.setAdxId(adxId);
        }
        return builder.build();
    }

    public PAGConfig.Builder updatePrivacyStates(PAGConfig.Builder builder) {
        // The age check runs only when an age can be returned, and setChildDirected hands the
        // builder back as is, so the result leaves the config as it was.
        if (AgeRestrictionUtil.canReturnAge()) {
            builder = setChildDirected(AgeRestrictionUtil.isAgeRestrictedUser(), builder);
        }
        return builder;
    }

    public PAGConfig.Builder setChildDirected(boolean isChildUser, PAGConfig.Builder builder) {
        return builder;
    }

    public void setUserData(String userData) {
        this.userData = userData;
    }

    public void setAdxId(String adxId) {
        this.adxId = adxId;
    }

    /**
     * 获取pangle的bid token
     *
     * @param callback
     */
    public void getBiddingToken(final BidTokenCallback2 callback) {
        // The request carries a fixed adx id, not the adxId field, and uses the current app as its
        // context.
        PAGBiddingRequest request = new PAGBiddingRequest();
        request.setAdxId("998");
        PAGSdk.getBiddingToken(UserApp.curApp(), request, new PAGBidCallback() {

            @Override
            public void onBiddingTokenCollected(String bidToken) {
                // A null callback is allowed; the token or error is then dropped.
                if (callback != null) {
                    callback.onBidtokenSuccess(bidToken);
                }
            }

            @Override
            public void onBiddingTokenFailed(PAGBidError pagBidError) {
                if (callback != null) {
                    callback.onBidtokenFail(pagBidError.getMessage());
                }
            }
        });
    }

    /**
     * Receives either the bidding token or the SDK's error message from getBiddingToken.
     */
    public interface BidTokenCallback2 {
        void onBidtokenSuccess(String bidToken);

        void onBidtokenFail(String msg);
    }

}
