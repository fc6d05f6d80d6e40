/*
 * Loads and shows Unity Ads interstitials, tracking readiness in a single adLoaded flag.
 * startRequestAd parses the game and placement ids and initializes the SDK through
 * UnityAdsInitManager. On init success, it clears the flag and starts a load whose listener sets
 * it. startShowAd shows the placement on the UI thread, with show events mapped to the base notify
 * calls. The flag is also cleared on timeout, clear cache and show.
 */
package com.jh.adapters;

import android.app.Activity;
import android.content.Context;

import com.common.common.utils.SharedPreferencesUtil;
import com.jh.utils.LogUtil;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

import config.AdPlatConfig;
import config.AdzConfig;
import listener.AdPlatformConfig;

public class UnityInterstitialAdapter extends AdapterBase2 {
    public final static int ADPLAT_ID = 642;
    /**
     * True only between a load callback and the next request, show, timeout or cache clear.
     */
    private boolean adLoaded = false;
    /**
     * Set in startRequestAd and reused by startShowAd.
     */
    private String placementId = null;

    public UnityInterstitialAdapter(Context ctx, AdPlatConfig platConfig, AdzConfig adzConfig, AdPlatformConfig platformConfig) {
        super(ctx, platConfig, adzConfig, platformConfig);
    }

    private void log(String msg) {
        String tag = adPlatConfig.platId + "------Unity Interstitial ";
        LogUtil.LogDByDebug(tag + msg);
    }

    @Override
    public int getShowOutTime() {
        int outtime;
        // Until the preference "UNITY_IS_SHOW_FLAG" is true, the show timeout is 60 s (60000 ms).
        // Otherwise the base value is used.
        boolean isShowFlag = SharedPreferencesUtil.getInstance().getBoolean("UNITY_IS_SHOW_FLAG", false);
        if (!isShowFlag) {
            outtime = 60 * 1000;
            log("getShowOutTime unity set 60 s");
        } else {
            outtime = super.getShowOutTime();
        }
        return outtime;
    }

    @Override
    public boolean isLoaded() {
        log("isLoaded " + adLoaded);
        return adLoaded;
    }

    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache");
        // If the Activity is finishing, the flag is left as it is.
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }
        adLoaded = false;
    }

    @Override
    public void requestTimeOut() {
        log("requestTimeOut 请求超时");
        adLoaded = false;
        finish();
    }

    private IUnityAdsLoadListener mUnityLoadListener = new IUnityAdsLoadListener() {
        @Override
        public void onUnityAdsAdLoaded(String placementId) {
            log("onUnityAdsAdLoaded s " + placementId);
            // The guard ensures that duplicate loaded callbacks report success only once per
            // request.
            if (!adLoaded) {
                adLoaded = true;
                notifyRequestAdSuccess();
            }
        }

        @Override
        public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String msg) {
            log("onUnityAdsFailedToLoad 广告 error :" + error.name());
            // The error enum's ordinal is used as the failure code.
            notifyRequestAdFail(error.ordinal(), msg);
        }
    };

    private IUnityAdsShowListener mUnityShowListener = new IUnityAdsShowListener() {
        @Override
        public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String msg) {
            log("onUnityAdsShowFailure error: " + msg);
            notifyShowAdError(error.ordinal(), msg);
            // A show failure also reports a close, so the caller sees the ad end.
            notifyCloseAd();
        }

        @Override
        public void onUnityAdsShowStart(String placementId) {
            log("onUnityAdsShowStart  ");
            notifyShowAd();
        }

        @Override
        public void onUnityAdsShowClick(String placementId) {
            log("onUnityAdsShowClick  ");
            notifyClickAd();
        }

        @Override
        public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
            log("onUnityAdsShowComplete  ");
            notifyCloseAd();
        }
    };

    @Override
    public boolean startRequestAd() {
        String gameId;
        // adIdVals is read as "gameId,placementId", so "g1,p1" loads placement "p1".
        String[] adstr = adPlatConfig.adIdVals.split(",");
        if (adstr.length >= 2) {
            gameId = adstr[0];
            placementId = adstr[1];
        } else {
            return false;
        }

        UnityAdsInitManager.getInstance().initSDK(ctx, gameId, new BaseSdkInitManager.InitCallback() {
            @Override
            public void onInitSucceed(Object o) {
                log("广告开始请求 placementId:" + placementId);
                // The flag is reset just before loading so the next loaded callback passes the
                // guard.
                adLoaded = false;
                UnityAds.load(placementId, mUnityLoadListener);
            }

            @Override
            public void onInitFail(Object o) {
                notifyRequestAdFail(-1, "init fail");
            }
        });

        // Returns true as soon as init is requested. The load result arrives through the
        // callbacks.
        return true;
    }

    @Override
    public void startShowAd() {
        log("startShowAd 展示广告");
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                log("startShowAd:" + placementId);
                UnityAds.show(((Activity) ctx), placementId, mUnityShowListener);
            }
        });

        // The flag is cleared on the calling thread before the queued show runs, so isLoaded is
        // false from this point on.
        adLoaded = false;
    }

}
