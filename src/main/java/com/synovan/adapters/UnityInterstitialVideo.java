/*
 * Loads and shows a Unity Ads placement as an interstitial and reports it through the video-ad
 * callbacks. startRequestAd splits the config into game id and placement id, initializes the SDK
 * through UnityIMManager and loads the placement once init succeeds. The load listener raises
 * adLoaded and reports success; startShowAd shows the placement on the UI thread and clears
 * adLoaded. The show listener reports start, click, completion with reward, and close, and
 * canReportVideoComplete ties completion to a show that actually started.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.common.common.utils.SharedPreferencesUtil;
import com.jh.utils.LogUtil;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

import config.AdPlatConfig3;
import config.AdzConfig;
import listener.AdRequestContext;

public class UnityInterstitialVideo extends AdapterBase {
    public static final int ADPLAT_ID= 244;
    public static final String TAG = "------Unity Inters To Video ";
    /**
     * True between a load callback and the next show, timeout, clear-cache or new load; isLoaded
     * returns it as is.
     */
    private boolean adLoaded = false;
    private String placementId = null;
    // set only once the ad has actually started showing
    private volatile boolean canReportVideoComplete = false;
    
    private void log(String msg) {
        LogUtil.LogDByDebug(adPlatConfig.platId + TAG + msg);

    }

    public UnityInterstitialVideo(Context context, AdPlatConfig3 adPlatConfig, AdzConfig adzConfig, AdRequestContext adRequestContext) {
        super(context, adPlatConfig, adzConfig, adRequestContext);
    }


    @Override
    public int getShowOutTime() {
        // When the stored "UNITY_IS_SHOW_FLAG" is false, which is also the default when unset, the
        // show timeout is fixed at 60 * 1000 = 60000; otherwise the base value is used.
        boolean isFlag = SharedPreferencesUtil.getInstance().getBoolean(
                "UNITY_IS_SHOW_FLAG", false);
        if (!isFlag) {
            log("getShowOutTime unity set 60 s");
            return  60 * 1000;
        }
        return super.getShowOutTime();
    }

    @Override
    public boolean isLoaded() {
        log("isLoaded " + adLoaded);
        return adLoaded;
    }

    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache");
        // On a null or finishing activity this returns early and adLoaded keeps its value.
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }
        adLoaded = false;
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void requestTimeOut() {
        log("requestTimeOut 请求超时");
        // A timed-out request is marked not loaded before finish, so isLoaded cannot report a late
        // load from this request as ready.
        adLoaded = false;
        finish();
    }

    private IUnityAdsLoadListener unityAdsLoadListener = new IUnityAdsLoadListener() {
        @Override
        public void onUnityAdsAdLoaded(String s) {
            log("onUnityAdsAdLoaded s " + s);
            // Guarding on adLoaded sends the success report only once, even if the SDK reports the
            // same load again.
            if (!adLoaded) {
                adLoaded = true;
                notifyRequestAdSuccess();
            }
        }

        @Override
        public void onUnityAdsFailedToLoad(String s, UnityAds.UnityAdsLoadError unityAdsLoadError, String message) {
            log("onUnityAdsFailedToLoad 广告 error :" + unityAdsLoadError.name());
            // The error enum's ordinal is used as the numeric failure code.
            notifyRequestAdFail(unityAdsLoadError.ordinal(), message);
        }
    };

    @Override
    public boolean startRequestAd() {

        String[] adIdVals = adPlatConfig.adIdVals.split(",");
        // needs both the game id and the placement id
        if (adIdVals.length < 2) {
            // Fewer than two parts, or an empty placement id, refuses the request before the SDK
            // is touched.
            return false;
        }
        String gameId = adIdVals[0];
        placementId = adIdVals[1];
        log("广告开始 pid : " + placementId);
        if (TextUtils.isEmpty(placementId)) {
            return false;
        }
        UnityIMManager.getInstance().initSDK(ctx, gameId, new BaseSdkInitManager.InitCallback() {
            @Override
            public void onInitSucceed(Object o) {
                log("广告正在请求 placementId:" + placementId);
                // adLoaded is cleared just before load so isLoaded stays false until this load's
                // callback arrives.
                adLoaded = false;
                UnityAds.load(placementId, unityAdsLoadListener);
            }

            @Override
            public void onInitFail(Object o) {
                notifyRequestAdFail(-999, "init fail");
            }
        });

        // True only means init and load were started. The result comes through
        // unityAdsLoadListener, or through onInitFail if init fails.
        return true;
    }


    private IUnityAdsShowListener unityAdsShowListener = new IUnityAdsShowListener() {
        @Override
        public void onUnityAdsShowStart(String s) {
            log("onUnityAdsShowStart:" + s);
            // Marks that playback really began; only then does the close callback report
            // completion and reward.
            canReportVideoComplete = true;
            notifyVideoStarted();
        }

        @Override
        public void onUnityAdsShowClick(String s) {
            log("onUnityAdsShowClick:" + s);
            notifyClickAd();
        }

        @Override
        public void onUnityAdsShowComplete(String s, UnityAds.UnityAdsShowCompletionState unityAdsShowCompletionState) {
            log("onUnityAdsShowComplete 广告关闭:" + s);
            // Completion and reward depend only on the show having started, not on the completion
            // state, so a skipped interstitial still counts; close is reported in every case.
            if (canReportVideoComplete) {
                notifyVideoCompleted();
                notifyVideoRewarded("");
            }
            notifyCloseVideoAd();
        }

        @Override
        public void onUnityAdsShowFailure(String s, UnityAds.UnityAdsShowError unityAdsShowError, String message) {
            log("onUnityAdsShowFailure error: " + message);
            // A failed show clears the flag, so a later close callback reports no completion.
            canReportVideoComplete = false;
            notifyShowAdError(unityAdsShowError.ordinal(), message);
            notifyCloseVideoAd();
        }
    };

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
                // Cleared before each show, so a flag left from an earlier show does not count for
                // this one.
                canReportVideoComplete = false;
                UnityAds.show((Activity) ctx, placementId, unityAdsShowListener);

            }
        });
        // adLoaded is cleared on the calling thread right away, before the posted show runs, so
        // the loaded ad counts as used once a show is requested.
        adLoaded = false;
    }
}
