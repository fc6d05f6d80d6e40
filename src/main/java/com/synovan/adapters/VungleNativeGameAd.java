/*
 * Native ad adapter that loads a Vungle native ad and renders it into a NativeAdContainer with a
 * title, optional body text, call-to-action text and a media view. startRequestAd validates the
 * comma-separated ids, ensures the Vungle SDK is initialized and posts loadAd to the UI thread.
 * adListener forwards load, show and click events to the base adapter. startShowAd posts
 * rendering, and the container's close callback clears the views before reporting the close. ctx
 * must be an Activity, since it is cast for finishing checks and UI-thread posts.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.jh.utils.LogUtil;
import com.jh.view.NativeAdContainer;
import com.vungle.ads.BaseAd;
import com.vungle.ads.NativeAd;
import com.vungle.ads.NativeAdListener;
import com.vungle.ads.VungleError;
import com.vungle.ads.internal.ui.view.MediaView;

public class VungleNativeGameAd extends BaseNativeAdapter {
    private String placementId;
    private com.jh.view.NativeAdContainer natGameAdContainer;
    private static final String TAG = "------Vungle Native Ad ";
    public static final int ADPLAT_ID = 196;
    private NativeAd mNativeAd;

    public VungleNativeGameAd(RelativeLayout container, Context context, config.AdCallbackParams adCallbackParams, config.AdzConfig adzConfig,
                            listener.AdLoadListener2 adListener) {
        super(container, context, adCallbackParams, adzConfig, adListener);
    }

    private void log(String s) {
        LogUtil.LogDByDebug(adPlatConfig.platId + TAG + s);
    }


    @Override
    public boolean startRequestAd() {
        // adIdVals holds "appId,placementId"; fields after the second are ignored, and fewer than
        // two fail the request. The ids are checked before the Activity state.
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

        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }
        // When the SDK is not ready, only initialization starts and this request fails; a later
        // request can load.
        if(!VungleInitManager.getInstance().isInit()) {
            VungleInitManager.getInstance().initSDK(ctx, vals[0], null);
            log(" vungle not init");
            return false;
        }
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadAd();
            }
        });
        // True means the load was queued on the UI thread, not that it finished; the result
        // arrives through adListener.
        return true;
    }

    private void loadAd() {
        // Every load replaces the NativeAd held before.
        mNativeAd = new NativeAd(ctx, placementId);
        mNativeAd.setAdListener(adListener);
        mNativeAd.load();
    }

    NativeAdListener adListener = new NativeAdListener() {
        @Override
        public void onAdClicked(@NonNull BaseAd baseAd) {
            log(" onAdClicked ");
            notifyClickAd();
        }

        @Override
        public void onAdEnd(@NonNull BaseAd baseAd) {
            log(" onAdEnd ");
        }

        @Override
        public void onAdFailedToLoad(@NonNull BaseAd baseAd, @NonNull VungleError vungleError) {
            log(" onAdFailedToLoad " + vungleError.getErrorMessage());
            notifyRequestAdFail(vungleError.getCode(), vungleError.getErrorMessage());
        }

        @Override
        public void onAdFailedToPlay(@NonNull BaseAd baseAd, @NonNull VungleError vungleError) {
            notifyShowAdError(vungleError.getCode(), vungleError.getErrorMessage());
        }

        @Override
        public void onAdImpression(@NonNull BaseAd baseAd) {
            log(" onAdImpression ");
            notifyShowAd();
        }

        @Override
        public void onAdLeftApplication(@NonNull BaseAd baseAd) {
            log(" onAdLeftApplication ");
        }

        @Override
        public void onAdLoaded(@NonNull BaseAd baseAd) {
            // Once the base adapter has marked the request as timed out, a late load is dropped
            // without any notification.
            if (isTimeOut) {
                return;
            }
            log(" onAdLoaded ");
            setCreativeId(baseAd != null ? baseAd.getCreativeId() : "");
            notifyRequestAdSuccess();
        }

        @Override
        public void onAdStart(@NonNull BaseAd baseAd) {
            log(" onAdStart ");
        }
    };

    private void renderNatGameAdView(NativeAdContainer.NativeAdRenderParams params) {
        // Rechecked here because the Activity can finish, or the ad be missing, between posting
        // and running.
        if (mNativeAd == null || ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }
        FrameLayout nativeContainer = new FrameLayout(ctx);
        MediaView mediaView = new MediaView(ctx);
        // The body view stays null when the ad has no body text, and that null is passed on to the
        // builder.
        TextView descApp = null;
        TextView titleApp = new TextView(ctx);
        titleApp.setText(mNativeAd.getAdTitle());

        if (!TextUtils.isEmpty(mNativeAd.getAdBodyText())) {
            descApp = new TextView(ctx);
            descApp.setText(mNativeAd.getAdBodyText());
        }
        TextView actionText = new TextView(ctx);
        actionText.setText(mNativeAd.getAdCallToActionText());
        natGameAdContainer = new com.jh.view.NativeAdContainer.Builder()
                .setNativeAdLayout(nativeContainer)
                .setCloseButtonLocation(9)
                .setImageView(mediaView)
                .setTitleView(titleApp)
                .setDescView(descApp)
                .setActionView(actionText)
                .build();
        natGameAdContainer.render((Activity) ctx, params, new NativeAdContainer.NativeAdRenderListener() {
            @Override
            public void onRenderSuccess(NativeAdContainer.Builder builder) {
                log(" onRenderSuccess ");
                // Interaction is registered only after a successful render, using the click views
                // the builder reports.
                mNativeAd.registerViewForInteraction(nativeContainer, mediaView, null, builder.getClickView());
            }

            @Override
            public void onRenderFailure() {
                log(" onRenderFailure ");
            }

            @Override
            public void close() {
                // Views are released first, then the close is reported to the base adapter.
                onFinishClearCache();
                notifyCloseAd();
            }
        }, rootView);
    }

    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache");
        // If the Activity is already finishing, nothing is released here.
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (natGameAdContainer != null) {
                    natGameAdContainer.destory();
                }
                if (mNativeAd != null) {
                    // Unregisters the views but keeps the mNativeAd reference, unlike the banner
                    // adapter, which also nulls it.
                    mNativeAd.unregisterView();
                }
            }
        });

    }

    @Override
    public void startShowAd(NativeAdContainer.NativeAdRenderParams renderParams) {
        // Rendering is posted to the UI thread because it creates views and attaches them to
        // rootView.
        log(" startShowAd natGameAdLimitSize " + renderParams);
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }

        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                renderNatGameAdView(renderParams);
            }
        });
    }
}
