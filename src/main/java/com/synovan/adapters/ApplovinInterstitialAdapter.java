/*
 * Requests and shows an AppLovin interstitial for the zone id taken from the first comma-separated
 * entry of the config's ad id string. startRequestAd resets the state flags, then asks
 * ApplovinSdkManager to initialise the SDK. When init succeeds, loadAd registers a display
 * listener for that zone and requests the next ad from the SDK's ad service. The first load
 * callback stores the ad, sets loaded and reports success or failure through the base class.
 * startShowAd renders the stored ad through the manager's dialog on the UI thread, and the display
 * listener reports show, click and close.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.jh.utils.LogUtil;

import callback.AdPlatformConfig;
import config.AdPlatConfig;
import config.AdzConfig;

public class ApplovinInterstitialAdapter extends BaseInterstitialAdapter {
    public static final int ADPLAT_ID = 657;
    public static final int ADPLAT_ID2 = 658;
    public static final int ADPLAT_ID3 = 659;

    /**
     * Set to true only in adReceived and cleared on every new request and on cache clear; isLoaded
     * and startShowAd require it together with a non-null interstitialAd.
     */
    private boolean loaded;
    private AppLovinAd interstitialAd;
    /**
     * Lets only the first of adReceived or failedToReceiveAd be reported per loadAd call; it is
     * reset in loadAd and again after showAndRender.
     */
    private boolean mIsCallBack = false;
    /**
     * True between adDisplayed and adHidden; a new request or a cache clear resets it.
     */
    private boolean isShow = false;

    public ApplovinInterstitialAdapter(Context ctx, AdPlatConfig adPlatConfig, AdzConfig adzConfig, AdPlatformConfig adPlatformConfig) {
        super(ctx, adPlatConfig, adzConfig, adPlatformConfig);
    }

    private void log(String msg) {
        String str = adPlatConfig.platId + "------Applovin Interstitial ";
        LogUtil.LogDByDebug(str + msg);
    }

    @Override
    public boolean isLoaded() {
        return interstitialAd != null && loaded;
    }

    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache");
        if (interstitialAd != null) {
            interstitialAd = null;
        }
        loaded = false;
        isShow = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        log(" onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        log(" onResume");
    }

    @Override//Advertising timed out
    public void requestTimeOut() {
        log(" requestTimeOut");
        // A timeout does nothing adapter-specific and only hands off to the base class finish().
        finish();
    }

    @Override//Cache advertising
    public boolean startRequestAd() {

        loaded = false;
        isShow = false;

        String configId = adPlatConfig.adIdVals;
        // String.split drops trailing empty strings, so an input made only of commas, such as ",",
        // gives a zero-length array and is rejected below; "abc,def" gives pid "abc".
        String[] configIds = configId.split(",");

        if (configIds.length < 1) {
            return false;
        }

        String pid = configIds[0];

        log("广告开始 pid : " + pid);

        if (TextUtils.isEmpty(pid)) {
            return false;
        }

        if (!ApplovinSdkManager.getInstance().InitAtRequest()) return false;

        // The ad is not loaded here but in onInitSucceed, so loading waits until the SDK reports
        // it is ready.
        ApplovinSdkManager.getInstance().initSDK(ctx, "", new BaseSdkInitManager.InitCallback() {
            @Override
            public void onInitSucceed(Object val) {
                // ctx is cast to Activity, so it must be an Activity. Loading is skipped when the
                // activity is already finishing.
                if (ctx == null || ((Activity) ctx).isFinishing()) {
                    return;
                }
                log("onInitSucceed");
                loadAd(pid);
            }

            @Override
            public void onInitFail(Object val) {

            }
        });



        // A true result only means the request was started; the outcome arrives later through the
        // load listener.
        return true;
    }

    private void loadAd(String pid) {
        log("loadAd");
        mIsCallBack = false;

        // The listener is registered with the manager under this pid before loading, so display,
        // click and hide events for the zone reach this adapter.
        ApplovinSdkManager.getInstance().addShowListener(pid, new ApplovinSdkManager.ShowListener() {
            @Override
            public void adClicked(AppLovinAd appLovinAd) {
                log("adClicked:" + appLovinAd.getZoneId());
                notifyClickAd();
            }

            @Override
            public void adDisplayed(AppLovinAd appLovinAd) {
                isShow = true;
                log("adDisplayed:" + appLovinAd.getZoneId());
                notifyShowAd();

            }

            @Override
            public void adHidden(AppLovinAd appLovinAd) {
                isShow = false;
                log("adHidden:" + appLovinAd.getZoneId());
                notifyCloseAd();

            }
        });

        ApplovinSdkManager.getInstance().getApplovinSdk(ctx).getAdService().loadNextAdForZoneId(pid, new AppLovinAdLoadListener() {

            @Override
            public void adReceived(AppLovinAd appLovinAd) {
                // Ignores any callback after the first one for this load, so success or failure is
                // reported only once.
                if (mIsCallBack) return;
                mIsCallBack = true;
                loaded = true;
                log("加载成功:" + appLovinAd.getZoneId());

                interstitialAd = appLovinAd;
                log("interstitialAd : " + interstitialAd);

                notifyRequestAdSuccess();
            }

            @Override
            public void failedToReceiveAd(int errorCode) {

                if (mIsCallBack) return;
                mIsCallBack = true;
                log("加载失败");
                notifyRequestAdFail(errorCode, "");

            }
        });

    }

    @Override//Start displaying advertisements
    public void startShowAd() {
        log("startShowAd");

        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }

        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The ad is checked inside the posted Runnable, so an ad cleared after posting is
                // not shown.
                if (interstitialAd == null || !loaded) {
                    return;
                }

                log("startShowAd interstitialAd : " + interstitialAd);

                ApplovinSdkManager.getInstance().getDialog(ctx).showAndRender(interstitialAd);

                // Clears the guard after showing, so a later load callback is no longer ignored.
                mIsCallBack = false;

            }
        });
    }

}
