/*
 * Loads and shows an AdSurge banner without bidding. startRequestAd checks the app and banner ids,
 * starts the SDK on first use, then creates an AdView and loads a muted banner-size ad.
 * startShowAd places the latest view through addAdView on the UI thread. The adView field links
 * the two steps, so a show displays only what the most recent request created. Listener callbacks
 * become load success or failure, impression, click and dismiss notifications, and
 * onFinishClearCache detaches the view from its parent.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.adsurge.adn.ads.AdConfig;
import com.adsurge.adn.ads.AdSurgeAd;
import com.adsurge.adn.ads.AdSurgeAdError;
import com.adsurge.adn.ads.AdSurgeAdSize;
import com.adsurge.adn.ads.banner.AdView;
import com.adsurge.adn.ads.banner.BannerAdListener;
import com.common.common.utils.DensityUtils;
import com.jh.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;

import config.AdzConfig;
import config.BannerPlatConfig;
import core.AdCallback;

/**
 * Serafino横幅
 *
 */
public class SerafinoBannerAdapter extends BaseBannerAdapter{

    public static final int ADPLAT_ID = 420;// 广告平台id
    private AdView adView;

    public SerafinoBannerAdapter(ViewGroup bannerParentView, Context context, BannerPlatConfig bannerPlatConfig,
                                   AdzConfig adExchangeConfig, AdCallback adCallback) {
        super(bannerParentView, context, bannerPlatConfig, adExchangeConfig, adCallback);
    }

    @Override
    public void onFinishClearCache() {
        log(" onFinishClearCache");
        // The view is only detached, not released, so the reference stays until the next request
        // replaces it.
        if (adView != null) {
            ViewGroup parent = (ViewGroup) adView.getParent();
            if (parent != null) {
                parent.removeView(adView);
            }
        }
    }

    @Override
    public boolean startRequestAd() {
        String[] ids = null;
        // adIdVals needs at least two comma-separated entries, app id then banner id, e.g.
        // "app1,ban1".
        ids = adPlatConfig.adIdVals.split(",");
        if (ids.length < 2) {
            return false;
        }
        String appId = ids[0];
        String bannerId = ids[1];
        if (TextUtils.isEmpty(bannerId) || TextUtils.isEmpty(appId) || ctx == null
                || ((Activity) ctx).isFinishing()) {
            return false;
        }

        // When the SDK is not ready, initialisation is started with the app id and the request
        // reports false; a later call can load.
        if (!AdSurgeSdkManager.getInstance().isInit()) {
            AdSurgeSdkManager.getInstance().initSDK(ctx, appId, null);
            return false;
        }

        log("startRequestAd");
        // Each request builds a fresh view, and the listener is set before loadAd so load
        // callbacks reach this adapter.
        adView = new AdView(ctx, bannerId);
        Map<String, String> extra = new HashMap<>();
        AdConfig adConfig = new AdConfig.Builder()
                .extra(extra)
                .mute(AdConfig.SoundState.MUTED)
                .adSize(AdSurgeAdSize.BANNER)
                .build();
        adView.setListener(bannerAdListener);
        adView.loadAd(adConfig);
        return true;
    }

    @Override
    public void startShowAd() {
        log("startShowAd");
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }

        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                log(" showBannerView");
                if(adView != null) {
                    // The view is removed from any current parent first, because Android throws if
                    // a view that already has a parent is added again.
                    ViewGroup parent = (ViewGroup) adView.getParent();
                    if (parent != null) {
                        parent.removeView(adView);
                    }
                    // Wrap-content width and a fixed 50 dp height from DensityUtils.dip2px,
                    // centred in the parent.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, DensityUtils.dip2px(ctx, 50f));
                    params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    addAdView(adView, params);
                }
            }
        });
    }

    private BannerAdListener bannerAdListener = new BannerAdListener() {
        @Override
        public void onAdImpression(AdSurgeAd ad) {
            log("onAdImpression");
            notifyShowAd();
        }

        @Override
        public void onAdClicked(AdSurgeAd ad) {
            log("onAdClicked");
            notifyClickAd();
        }

        @Override
        public void onAdDismissed(AdSurgeAd ad) {
            log("onAdDismissed");
            notifyCloseAd();
        }

        @Override
        public void onAdLoaded(AdSurgeAd ad) {
            // The creative id is recorded only when the callback supplies an ad.
            if(ad != null) {
                setCreativeId(ad.getCreativeId());
            }

            log("onAdLoaded");
            notifyRequestAdSuccess();
        }

        @Override
        public void onAdFailed(AdSurgeAdError error) {
            String errMsg = "";
            if(error != null) {
                errMsg = error.getErrorCode() + " " + error.getErrorMsg();
            }
            log("onAdFailed " + errMsg);
            // A null error is reported as code -999 with an empty message.
            notifyRequestAdFail(error != null ? error.getErrorCode() : -999, error != null ? error.getErrorMsg() : "");
        }

    };

    private void log(String msg) {
        LogUtil.LogDByDebug(adPlatConfig.platId + "------Serafino Banner " + msg);
    }

}
