/*
 * Loads and shows a Unity Ads rewarded placement and reports it through the video-ad callbacks.
 * startRequestAd splits the config into game id and placement id, initializes the SDK through
 * UnityIMManager and loads the placement once init succeeds. The load listener raises adLoaded;
 * startShowAd shows the placement on the UI thread and clears adLoaded. The reward is granted only
 * when the SDK reports the show as COMPLETED.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;

import com.common.common.utils.SharedPreferencesUtil;
import com.jh.utils.LogUtil;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

import config.AdPlatConfig3;
import config.AdzConfig;
import listener.AdRequestContext;

public class UnityRewardVideo extends AdapterBase {
    public static final int ADPLAT_ID= 642;
    /**
     * True between a load callback and the next show, timeout, clear-cache or new load.
     */
    private boolean adLoaded = false;
    private String placementId = null;

    private void log(String msg) {
        String tag = adPlatConfig.platId + "------Unity Video ";
        LogUtil.LogDByDebug(tag + msg);

    }

    public UnityRewardVideo(Context context, AdPlatConfig3 adPlatConfig, AdzConfig adzConfig, AdRequestContext adRequestContext) {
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
        log("isLoaded" +adLoaded);
        return adLoaded;
    }

    @Override
    public void onFinishClearCache() {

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
        // load as ready.
        adLoaded = false;
        finish();
    }

    private IUnityAdsLoadListener mUnityLoadListener = new IUnityAdsLoadListener() {
        @Override
        public void onUnityAdsAdLoaded(String s) {
            log( "onUnityAdsAdLoaded s " + s);
            // The guard sends the success report only once per load, even if the SDK reports the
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
            // With fewer than two parts the request is refused; unlike the interstitial adapter,
            // an empty placement id is passed on to the SDK.
            return false;
        }
        String gameId = adIdVals[0];
        placementId = adIdVals[1];
        UnityIMManager.getInstance().initSDK(ctx, gameId, new BaseSdkInitManager.InitCallback() {
            @Override
            public void onInitSucceed(Object o) {
                log("广告正在请求 placementId:" + placementId);
                // adLoaded is cleared just before load so isLoaded stays false until this load's
                // callback arrives.
                adLoaded = false;
                UnityAds.load(placementId, mUnityLoadListener);
            }

            @Override
            public void onInitFail(Object o) {
                // Init failure is reported as a load failure with code -999, since load is never
                // called.
                notifyRequestAdFail(-999, "init fail");
            }
        });

        // True only means init and load were started. The result comes through mUnityLoadListener,
        // or through onInitFail if init fails.
        return true;
    }


    private IUnityAdsShowListener mUnityShowListener = new IUnityAdsShowListener() {
        @Override
        public void onUnityAdsShowStart(String s) {
            log( "onUnityAdsShowStart:"+s);
            // Start is reported as soon as the SDK signals it, with no flag kept; reward depends
            // only on the completion state.
            notifyVideoStarted();
        }

        @Override
        public void onUnityAdsShowClick(String s) {
            log(  "onUnityAdsShowClick:"+s);
            notifyClickAd();
        }

        @Override
        public void onUnityAdsShowComplete(String s, UnityAds.UnityAdsShowCompletionState unityAdsShowCompletionState) {
            log(  "onUnityAdsShowComplete 广告关闭:"+s);
            // Completion and reward are reported only for the COMPLETED state, so a skipped video
            // closes without reward; close is reported in every case.
            if (UnityAds.UnityAdsShowCompletionState.COMPLETED.equals(unityAdsShowCompletionState)) {
                log(  "video complete");
                notifyVideoCompleted();
                notifyVideoRewarded("");
            }
            notifyCloseVideoAd();
        }

        @Override
        public void onUnityAdsShowFailure(String s, UnityAds.UnityAdsShowError unityAdsShowError, String message) {
            log(  "onUnityAdsShowFailure error: "+message);
            notifyShowAdError(unityAdsShowError.ordinal(), message);
            // A failed show reports the error and then a close, so the caller's show flow still
            // ends.
            notifyCloseVideoAd();
        }
    };

    @Override
    public void startShowAd() {
        log(  "startShowAd 展示广告");
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                log( "startShowAd:"+placementId);
                // The show runs on the UI thread with the placement id saved by the last
                // startRequestAd.
                UnityAds.show((Activity) ctx, placementId, mUnityShowListener);

            }
        });
        // adLoaded is cleared on the calling thread right away, before the posted show runs, so
        // the loaded ad counts as used once a show is requested.
        adLoaded = false;
    }
}
