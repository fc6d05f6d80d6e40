/*
 * Bids for and shows a Vungle native ad through a server-to-server flow, drawn by the app's own
 * NativeAdContainer. preLoadBid takes the placement from adIdVals, waits briefly for a Vungle
 * bidding token and builds a BidRequest from it. onBidResult stores the returned payload and
 * price, and startRequestAd loads a NativeAd with that payload on the UI thread, so preLoadBid and
 * onBidResult must both run before a load. nativeAdListener passes load, impression, click and
 * failure events to the framework. startShowAd builds the views, renders them and registers them
 * for clicks, and closing or onFinishClearCache tears the views down.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.common.common.AppHelper;
import com.common.common.utils.TypeUtil;
import com.jh.utils.LogUtil;
import com.jh.view.NativeAdContainer;
import com.vungle.ads.BaseAd;
import com.vungle.ads.BidTokenCallback;
import com.vungle.ads.NativeAd;
import com.vungle.ads.NativeAdListener;
import com.vungle.ads.VungleAds;
import com.vungle.ads.VungleError;
import com.vungle.ads.internal.ui.view.MediaView;

import bidding.BidRequest;
import bidding.BidResult;
import config.AdCallbackParams;
import config.AdzConfig;
import listener.AdLoadListener2;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class VungleNativeS2SAdapter extends BaseNativeAdapter {

    public static final int ADPLAT_S2S_ID = 195;
    private static final String TAG = "------Vungle S2S Native Ad ";
    /**
     * Null until onBidResult runs; receiveBidResult sends no win or loss notice without it.
     */
    private BidResult resultBidder;
    /**
     * Written from the SDK's token callback and read after the latch wait in preLoadBid.
     */
    private String token;
    private String placementId = null;
    /**
     * Payload from the bid result, loaded by startRequestAd.
     */
    private String adMarkup;

    private NativeAd mNativeAd;
    private NativeAdContainer natGameAdContainer;

    public VungleNativeS2SAdapter(RelativeLayout rootView, Context ctx, AdCallbackParams adCallbackParams,
                                  AdzConfig adzConfig, AdLoadListener2 adLoadListener) {
        super(rootView, ctx, adCallbackParams, adzConfig, adLoadListener);
    }

    private void log(String msg) {
        LogUtil.LogDByDebug(adPlatConfig.platId + TAG + msg);
    }

    @Override
    protected BidRequest preLoadBid() {
        log(" preLoadBid" + ":" + adPlatConfig.adIdVals);
        // ids[0] is the app id and ids[1] the placement; fewer than two values means no bid.
        final String[] ids = adPlatConfig.adIdVals.split(",");
        if (ids.length < 2) {
            return null;
        }
        placementId = ids[1];

        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return null;
        }
        // An uninitialised SDK starts its init and gives no bid this round, since no token can be
        // fetched yet.
        if (!VungleInitManager.getInstance().isInit()) {
            VungleInitManager.getInstance().initSDK(ctx, ids[0], null);
            log(" vungle s2s not init");
            return null;
        }
        // Reset so that a token from an earlier round is not reused when this round's callback is
        // late.
        token = null;
        // Either callback releases the single count, so an error does not make the wait run to its
        // full length.
        CountDownLatch latch = new CountDownLatch(1);
        log("getBidToken");

        VungleAds.getBiddingToken(AppHelper.getApplication().getApplicationContext(),
                new BidTokenCallback() {
                    @Override
                    public void onBidTokenCollected(@NonNull String bidToken) {
                        log("onBidTokenCollected " + bidToken);
                        token = bidToken;
                        latch.countDown();
                    }

                    @Override
                    public void onBidTokenError(@NonNull String errorMsg) {
                        log("onBidTokenError " + errorMsg);
                        latch.countDown();
                    }
                });
        try {
            log("latch await");
            // The timeout result is ignored; a token that arrives after 150 ms leaves token empty,
            // and the check below returns no bid.
            latch.await(150, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            log("latch await exception " + e.toString());
            // The interrupt flag is restored so callers further up can still see it.
            Thread.currentThread().interrupt();
            return null;
        }

        if (TextUtils.isEmpty(token)) {
            log("preLoadBid token null");
            return null;
        }

        // The request combines config values (app id, placement, platId, adz code and type) with
        // the collected token.
        return new BidRequest()
                .setAppId(ids[0])
                .setPlacementId(placementId)
                .setPlatId(TypeUtil.getString(7))
                .setAdzTag(TypeUtil.getString(adPlatConfig.platId))
                .setInstl(0)
                .setToken(token)
                .setzKey(adzConfig.adzCode)
                .setAdzType(adzConfig.adzType);

    }

    @Override
    public void receiveBidResult(boolean curIsWinner, double winnerPrice, String winnerPlatform, Map<String, Object> extra) {
        super.receiveBidResult(curIsWinner, winnerPrice, winnerPlatform, extra);
        if (resultBidder == null) {
            return;
        }
        // Win and loss URLs come from the stored bid result and go with the winning price and
        // platform.
        notifyDisplayWinner(curIsWinner, resultBidder.getNurl(), resultBidder.getLurl(), winnerPrice, winnerPlatform);
    }

    @Override
    public void onBidResult(BidResult resultBidder) {
        log(" onBidResult");
        this.resultBidder = resultBidder;
        // The payload must be stored before startRequestAd, which loads it as the ad markup.
        adMarkup = resultBidder.getPayLoad();
        notifyBidPrice(resultBidder.getPrice());
    }

    @Override
    public boolean startRequestAd() {
        log(" 广告开始");
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each request creates a new NativeAd and replaces the earlier reference.
                mNativeAd = new NativeAd(ctx, placementId);
                mNativeAd.setAdListener(nativeAdListener);
                mNativeAd.load(adMarkup);
            }
        });
        return true;
    }

    // -------------------------- 强制自渲染广告 -------------------------
    @Override
    public void startShowAd(final NativeAdContainer.NativeAdRenderParams renderParams) {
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

    private void renderNatGameAdView(final NativeAdContainer.NativeAdRenderParams renderParams) {
        // Nothing is drawn when no ad was loaded, and no error is notified.
        if (mNativeAd == null || ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }
        FrameLayout nativeAdLayout = new FrameLayout(ctx);
        MediaView mediaView = new MediaView(ctx);
        TextView titleText = new TextView(ctx);
        titleText.setText(mNativeAd.getAdTitle());
        // The description view is created only for non-empty body text; otherwise null is passed
        // to the builder.
        TextView descText = null;
        if (!TextUtils.isEmpty(mNativeAd.getAdBodyText())) {
            descText = new TextView(ctx);
            descText.setText(mNativeAd.getAdBodyText());
        }
        TextView ctaButton = new TextView(ctx);
        ctaButton.setText(mNativeAd.getAdCallToActionText());

        natGameAdContainer = new NativeAdContainer.Builder()
                .setNativeAdLayout(nativeAdLayout)
                .setImageView(mediaView)
                .setCloseButtonLocation(9)
                .setTitleView(titleText)
                .setDescView(descText)
                .setActionView(ctaButton)
                .build();
        natGameAdContainer.render((Activity) ctx, renderParams, new NativeAdContainer.NativeAdRenderListener() {
            @Override
            public void onRenderSuccess(final NativeAdContainer.Builder builder) {
                // Views are registered for interaction only after a successful render, using the
                // click view chosen by the builder.
                mNativeAd.registerViewForInteraction(nativeAdLayout, mediaView, null, builder.getClickView());
            }

            @Override
            public void onRenderFailure() {
                log(" onRenderFailure ");
            }

            @Override
            public void close() {
                // Cleanup is queued before the close is notified.
                onFinishClearCache();
                notifyCloseAd();
            }
        }, rootView);
    }

    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache");
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread; mNativeAd keeps its reference after its view is
                // unregistered.
                if (natGameAdContainer != null) {
                    natGameAdContainer.destory();
                }

                if (mNativeAd != null) {
                    mNativeAd.unregisterView();
                }
            }
        });

    }

    NativeAdListener nativeAdListener = new NativeAdListener() {
        @Override
        public void onAdLoaded(@NonNull BaseAd baseAd) {
            // Results that arrive after a timeout are ignored, as in onAdFailedToLoad.
            if (!isTimeOut) {
                if (ctx == null || ((Activity) ctx).isFinishing()) {
                    return;
                }
                log("onAdLoaded ");
                // A null ad gives an empty creative id.
                setCreativeId(baseAd != null ? baseAd.getCreativeId() : "");
                notifyRequestAdSuccess();
            }
        }

        @Override
        public void onAdStart(@NonNull BaseAd baseAd) {

        }

        @Override
        public void onAdImpression(@NonNull BaseAd baseAd) {
            log("onAdImpression ");
            notifyShowAd();
        }

        @Override
        public void onAdEnd(@NonNull BaseAd baseAd) {
            log("onAdEnd ");
        }

        @Override
        public void onAdClicked(@NonNull BaseAd baseAd) {
            log("onAdClicked ");
            notifyClickAd();
        }

        @Override
        public void onAdLeftApplication(@NonNull BaseAd baseAd) {

        }

        @Override
        public void onAdFailedToPlay(@NonNull BaseAd baseAd, @NonNull VungleError adError) {
            // Playback failures are forwarded without the timeout or Activity checks used for load
            // results.
            notifyShowAdError(adError.getCode(), adError.getErrorMessage());
        }

        @Override
        public void onAdFailedToLoad(@NonNull BaseAd baseAd, @NonNull VungleError adError) {
            if (!isTimeOut) {
                if (ctx == null || ((Activity) ctx).isFinishing()) {
                    return;
                }
                log("onAdFailedToLoad " + adError.getErrorMessage());
                notifyRequestAdFail(adError.getCode(), adError.getErrorMessage());
            }
        }
    };
}
