/*
 * Banner adapter that loads a Vungle native ad and draws it as a native-style banner.
 * startRequestAd parses the app and placement ids and makes sure the Vungle SDK is initialized;
 * loadAd then starts a load whose outcome reaches the base adapter through adListener. startShowAd
 * later renders the loaded ad on the UI thread and adds the view, and onFinishClearCache removes
 * the view and releases the ad. The ctx held by the base adapter must be an Activity, because it
 * is cast for finishing checks and UI-thread posts.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.common.common.utils.DensityUtils;
import com.jh.utils.LogUtil;
import com.jh.view.NativeBannerView;
import com.vungle.ads.BaseAd;
import com.vungle.ads.NativeAd;
import com.vungle.ads.NativeAdListener;
import com.vungle.ads.VungleError;
import com.vungle.ads.internal.ui.view.MediaView;

import java.util.ArrayList;
import java.util.List;

public class VungleNativeBanner extends BaseBannerAdapter {
    private String placementId;
    private FrameLayout mBannerLayout;
    private static final String TAG = "------Vungle Native Banner ";
    public static final int ADPLAT_ID = 196;
    private NativeAd mNativeAd;

    public VungleNativeBanner(ViewGroup adContainer, Context context, config.AdPlatConfig2 adPlatConfig2, config.AdzConfig adzConfig,
                              listener.AdCallback adCallback) {
        super(adContainer, context, adPlatConfig2, adzConfig, adCallback);
    }

    private void log(String s) {
        LogUtil.LogDByDebug(adPlatConfig.platId + TAG + s);
    }


    @Override
    public boolean startRequestAd() {
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }
        // adIdVals holds "appId,placementId". For example, "a1,p9" gives appId a1 and placement
        // p9; extra fields are ignored, and a value without a comma fails the request.
        String[] vals = adPlatConfig.adIdVals.split(",");
        if (vals.length < 2) {
            return false;
        }
        String appId = vals[0];
        placementId = vals[1];
        log("广告开始 appId：" + appId + " placementId:" + placementId);
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(placementId)) {
            log("ID 填写异常");
            return false;
        }

        // If the SDK is not ready, this call only starts initialization with the app id and
        // reports failure. A later request can load once init has finished.
        if(!VungleInitManager.getInstance().isInit()) {
            VungleInitManager.getInstance().initSDK(ctx, vals[0], null);
            log(" vungle not init");
            return false;
        }
        loadAd();
        return true;
    }

    private void loadAd() {
        // Each load builds a new NativeAd, replacing any earlier one this adapter held.
        mNativeAd = new NativeAd(ctx, placementId);
        mNativeAd.setAdListener(adListener);
        mNativeAd.load();
    }

    NativeAdListener adListener = new NativeAdListener() {
        @Override
        public void onAdClicked(@NonNull BaseAd baseAd) {
            log("onAdClicked ");
            notifyClickAd();
        }

        @Override
        public void onAdEnd(@NonNull BaseAd baseAd) {
            log("onAdEnd ");

        }

        @Override
        public void onAdFailedToLoad(@NonNull BaseAd baseAd, @NonNull VungleError vungleError) {
            log("onAdFailedToLoad " + vungleError.getErrorMessage());
            notifyRequestAdFail(vungleError.getCode(), vungleError.getErrorMessage());
        }

        @Override
        public void onAdFailedToPlay(@NonNull BaseAd baseAd, @NonNull VungleError vungleError) {
            notifyShowAdError(vungleError.getCode(), vungleError.getErrorMessage());
        }

        @Override
        public void onAdImpression(@NonNull BaseAd baseAd) {
            log("onAdImpression ");
            notifyShowAd();
        }

        @Override
        public void onAdLeftApplication(@NonNull BaseAd baseAd) {

        }

        @Override
        public void onAdLoaded(@NonNull BaseAd baseAd) {
            log("onAdLoaded ");
            // The creative id is recorded before the title check, so it is set even when the load
            // is then reported as failed.
            setCreativeId(baseAd != null ? baseAd.getCreativeId() : "");

            // In this case the request is reported as failed.
            if (mNativeAd == null || TextUtils.isEmpty(mNativeAd.getAdTitle())) {
                // 没有标题，视为广告数据无效
                notifyRequestAdFail(-999, "title is null");
                return;
            }
            notifyRequestAdSuccess();
        }

        @Override
        public void onAdStart(@NonNull BaseAd baseAd) {

        }
    };


    /**
     * Called from startShowAd only after its title check. It builds the banner around a media view
     * of 100 by 56 dp.
     */
    private void renderBannerView() {
        MediaView mIconView = new MediaView(ctx);
        mBannerLayout = new FrameLayout(ctx);

        new NativeBannerView.NativeBannerViewBuilder()
                .setRenderType(1)
                .setNativeAdLayout(mBannerLayout)
                .setMediaView(mIconView)
                .setTitle(mNativeAd.getAdTitle())
                .setDesc(mNativeAd.getAdBodyText())
                .setCtaText(mNativeAd.getAdCallToActionText())
                .setMediaLayoutType(1)
                .setMediaH(DensityUtils.dip2px(ctx, 56.0F))
                .setMediaW(DensityUtils.dip2px(ctx, 100.0F))
                .build(ctx).render(new NativeBannerView.RenderCallback() {
                    @Override
                    public void onRenderSuccess(NativeBannerView nativeBannerView) {
                        log("onRenderSuccess ");
                        List<View> views = new ArrayList<>();
                        views.add(mBannerLayout);
                        // The whole banner layout is the click target, with the icon view as the
                        // ad's media. The banner is added only after registration.
                        mNativeAd.registerViewForInteraction(mBannerLayout, mIconView, null, views);
                        addAdView(nativeBannerView);
                    }

                    @Override
                    public void onRenderFail(String msg) {
                        log("onRenderFail ");
                        // A render failure is reported as a request failure with code -999, the
                        // same code used for a missing title.
                        notifyRequestAdFail(-999, msg);
                    }
                });
    }


    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache");
        // Drops the listener field, detaches the banner from rootView, then unregisters and nulls
        // the ad so that a later startShowAd renders nothing.
        adListener = null;
        if (rootView != null) {
            rootView.removeView(mBannerLayout);
        }
        if (mNativeAd != null) {
            mNativeAd.unregisterView();
            mNativeAd = null;
        }
    }

    @Override
    public void startShowAd() {
        log(" startShowAd ");
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }

        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Rechecked on the UI thread, so a cleared ad or one without a title is skipped
                // silently.
                if (mNativeAd != null && !TextUtils.isEmpty(mNativeAd.getAdTitle())) {
                    renderBannerView();
                }
            }
        });
    }
}
