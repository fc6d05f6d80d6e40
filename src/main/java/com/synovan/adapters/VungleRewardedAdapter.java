/*
 * Loads and plays a Vungle rewarded ad. startRequestAd reads the app and placement ids, starts the
 * SDK through VungleInitManager and, once init succeeds, loads a RewardedAd. The listener turns
 * the SDK's load, play, click, reward and end callbacks into the base class notifications.
 * startShowAd plays the ad on the UI thread only when isLoaded reports it playable.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.jh.utils.LogUtil;
import com.vungle.ads.AdConfig;
import com.vungle.ads.BaseAd;
import com.vungle.ads.RewardedAd;
import com.vungle.ads.RewardedAdListener;
import com.vungle.ads.VungleError;

import config.AdPlatConfig3;
import config.AdzConfig;
import listener.AdRequestContext;

/**
 * vungle激励视频
 */

public class VungleRewardedAdapter extends AdapterBase {

    public static final int ADPLAT_ID = 111;

    /**
     * loadAd creates a new instance each time; the field stays null until init has succeeded and a
     * load starts.
     */
    private RewardedAd mRewardedAd = null;
    private String placementId = null;

    public VungleRewardedAdapter(Context ctx, AdPlatConfig3 adPlatConfig3, AdzConfig adzConfig,
                                 AdRequestContext adRequestContext) {
        super(ctx, adPlatConfig3, adzConfig, adRequestContext);
    }

    private void log(String msg) {
        String tag = adPlatConfig.platId + "------Vungle Video ";
        LogUtil.LogDByDebug(tag + msg);
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public boolean isLoaded() {
        // Needs both a created ad and the SDK's canPlayAd, so an ad that loaded but can no longer
        // play counts as not loaded.
        return mRewardedAd != null && mRewardedAd.canPlayAd();
    }

    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache");
    }

    @Override
    public void requestTimeOut() {
        log("requestTimeOut 请求超时");
    }

    @Override
    public boolean startRequestAd() {
        // adIdVals is expected as appId,placementId, so for "a,b" the app id is a and the
        // placement is b; a single part rejects the request.
        String[] ids = adPlatConfig.adIdVals.split(",");
        if (ids.length < 2) {
            return false;
        }
        String appId = ids[0];
        placementId = ids[1];
        log("广告开始 appId：" + appId + " placementId:" + placementId);
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(placementId)) {
            log("ID 填写异常");
            return false;
        }

        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }

        // Loading waits for the init callback, and if init fails this adapter reports no failure.
        VungleInitManager.getInstance().initSDK(ctx, appId, new BaseSdkInitManager.InitCallback() {
            @Override
            public void onInitSucceed(Object o) {
                loadAd();
            }

            @Override
            public void onInitFail(Object o) {
                //无需处理
            }
        });
        // Returning true means init and loading were started, not that an ad is ready.
        return true;
    }

    private void loadAd() {
        AdConfig adConfig = new AdConfig();
        // Reads the placementId field set in startRequestAd, so loadAd depends on that parsing
        // having run first.
        mRewardedAd = new RewardedAd(ctx, placementId, adConfig);
        mRewardedAd.setAdListener(mRewardedAdListener);
        mRewardedAd.load();
    }


    @Override
    public void startShowAd() {
        log(" startShowAd");
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // isLoaded is checked again on the UI thread, so a show with no playable ad does
                // nothing and reports no error.
                if (isLoaded()) {
                    mRewardedAd.play(ctx);
                }
            }
        });
    }

    private RewardedAdListener mRewardedAdListener = new RewardedAdListener() {
        @Override
        public void onAdClicked(@NonNull BaseAd baseAd) {
            log("onAdClicked ");
            notifyClickAd();
        }

        @Override
        public void onAdEnd(@NonNull BaseAd baseAd) {
            log("onAdEnd ");
            // The end of playback is reported as the video ad closing.
            notifyCloseVideoAd();
        }

        @Override
        public void onAdFailedToLoad(@NonNull BaseAd baseAd, @NonNull VungleError adError) {
            log("onAdFailedToLoad " + adError.getErrorMessage());
            notifyRequestAdFail(adError.getCode(), adError.getErrorMessage());
        }

        @Override
        public void onAdFailedToPlay(@NonNull BaseAd baseAd, @NonNull VungleError adError) {
            log("onAdFailedToPlay " + adError.getErrorMessage());

            // The SDK's error code and message are passed on as the show error before the close is
            // reported.
            notifyShowAdError(adError.getCode(), adError.getErrorMessage());
            //弹出失败就默认为激励失败
            notifyCloseVideoAd();
        }

        @Override
        public void onAdImpression(@NonNull BaseAd baseAd) {
            //  vungle展示
            log("onAdImpression ");
            // The SDK impression is reported as the video starting.
            notifyVideoStarted();
        }

        @Override
        public void onAdLeftApplication(@NonNull BaseAd baseAd) {
            //无需处理
        }

        @Override
        public void onAdLoaded(@NonNull BaseAd baseAd) {
            log("onAdLoaded ");
            // The creative id is stored before success is reported, so it is already set when
            // success is handled.
            String creativeId = baseAd != null ? baseAd.getCreativeId() : "";
            setCreativeId(creativeId);
            notifyRequestAdSuccess();
        }

        @Override
        public void onAdRewarded(@NonNull BaseAd baseAd) {
            log("onAdRewarded ");
            // Completion is reported before the reward, and the reward is sent with an empty
            // argument.
            notifyVideoCompleted();
            notifyVideoRewarded("");
        }

        @Override
        public void onAdStart(@NonNull BaseAd baseAd) {
            //无需处理
        }
    };
}
