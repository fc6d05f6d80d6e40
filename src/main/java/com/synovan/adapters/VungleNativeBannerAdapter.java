/*
 * Runs a server-to-server bid flow for a Vungle native ad shown as a banner. preLoadBid parses the
 * configured ids, waits up to 150 ms for a bidding token and builds the bid request, and
 * onBidResult keeps the returned markup. startRequestAd loads a NativeAd with that markup, and
 * startShowAd then builds a NativeBannerView from the ad's texts on the UI thread and adds it once
 * rendering succeeds. nativeAdListener turns SDK callbacks into the base class's notify calls, and
 * the placementId, token, adMarkup and mNativeAd fields carry state from one step to the next.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.jh.view.NativeBannerView;
import com.jh.view.NativeBannerView.NativeBannerViewBuilder;
import com.jh.view.NativeBannerView.RenderCallback;
import com.vungle.ads.BaseAd;
import com.vungle.ads.BidTokenCallback;
import com.vungle.ads.NativeAd;
import com.vungle.ads.NativeAdListener;
import com.vungle.ads.VungleAds;
import com.vungle.ads.VungleError;
import com.vungle.ads.internal.ui.view.MediaView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class VungleNativeBannerAdapter extends BaseBannerAdapter {
    private static final String TAG = "------Vungle S2S Native Banner ";
    /**
     * Second configured value, set by preLoadBid and used by startRequestAd.
     */
    private String placementId = null;
    private NativeAd mNativeAd;
    private bidding.BidResult resultBidder;
    public static final int ADPLAT_S2S_ID = 195;
    /**
     * Bid payload from onBidResult, passed to NativeAd.load.
     */
    private String adMarkup;
    /**
     * Filled by the bidding-token callback and read once the latch wait ends.
     */
    private String token;
    /**
     * Layout handed to the banner builder and registered for clicks; removed from rootView when
     * the cache is cleared.
     */
    private FrameLayout mBannerLayout;


    public VungleNativeBannerAdapter(ViewGroup viewGroup, Context context,
                                     adconfig.AdPlatConfig2 dotConfig, adconfig.AdzConfig adzConfig,
                                     adlistener.AdCallback adListener) {
        super(viewGroup, context, dotConfig, adzConfig, adListener);
    }

    @Override
    public void onBidResult(bidding.BidResult resultBidder) {
        log(" onBidResult");
        this.resultBidder = resultBidder;
        adMarkup = resultBidder.getPayLoad();
        notifyBidPrice(resultBidder.getPrice());
    }

    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache");
        // Takes the banner layout off the root view and unregisters the native ad so its views
        // stop reporting interactions.
        if (rootView != null) {
            rootView.removeView(mBannerLayout);
        }
        if (mNativeAd != null) {
            mNativeAd.unregisterView();
            mNativeAd = null;
        }
    }

    @Override
    protected bidding.BidRequest preLoadBid() {
        log(" preLoadBid:" + adPlatConfig.adIdVals);
        String adIds = adPlatConfig.adIdVals;
        // Needs at least two comma-separated values: index 0 is the app id and index 1 the
        // placement id. For example "app,place" can bid, while "app" returns null.
        String[] adIdsSplit = adIds.split(",");
        if (adIdsSplit.length < 2) {
            return null;
        }
        placementId = adIdsSplit[1];
        // If the SDK is not initialised yet, initialisation is started and this call bids nothing;
        // a later call can bid.
        if (!VungleInitManager.getInstance().isInit()) {
            VungleInitManager.getInstance().initSDK(ctx, adIdsSplit[0],  null);
            log(" vungle s2s not init");
            return null;
        }
        // Both token callbacks count the latch down, so the wait ends early on success or error.
        final CountDownLatch latch = new CountDownLatch(1);
        log("getBidToken");
        VungleAds.getBiddingToken(com.common.common.UserAppHelper.getApplication().getApplicationContext(), new BidTokenCallback() {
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
            // Wait briefly for the bidding token callback
            latch.await(150, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it, and gives up the bid.
            log("latch await exception " + e.toString());
            Thread.currentThread().interrupt();
            return null;
        }
        // An empty token, whether from a token error or from the wait running out first, ends with
        // no bid.
        if (TextUtils.isEmpty(token)) {
            log("preLoadBid token null");
            return null;
        }
        return (new bidding.BidRequest())
                .setAppId(adIdsSplit[0])
                .setPlacementId(placementId)
                .setPlatId(com.common.common.utils.ValueUtils.intToString(7))
                .setAdzTag(com.common.common.utils.ValueUtils.intToString(adPlatConfig.platId))
                .setInstl(0)
                .setToken(token)
                .setzKey(adzConfig.adzCode)
                .setAdzType(adzConfig.adzType);
    }

    @Override
    public void receiveBidResult(boolean isWinner, double price, String lossReason, Map<String, Object> adExt) {
        super.receiveBidResult(isWinner, price, lossReason, adExt);
        // Without a stored bid result no win or loss notice is sent; only the base class handling
        // runs.
        if (resultBidder == null) {
            return;
        }
        notifyDisplayWinner(isWinner, resultBidder.getNurl(), resultBidder.getLurl(), price, lossReason);
    }

    @Override
    public boolean startRequestAd() {
        log(" 广告开始");
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }
        // Loading starts on the calling thread with the stored markup; true means it started, and
        // the outcome comes through nativeAdListener.
        mNativeAd = new NativeAd(ctx, placementId);
        mNativeAd.setAdListener(nativeAdListener);
        mNativeAd.load(adMarkup);
        return true;
    }

    @Override
    public void startShowAd() {
        log(" startShowAd ");
        if (ctx != null && !((Activity) ctx).isFinishing()) {
            ((Activity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A title is taken as the sign that the ad's assets are present; without one
                    // nothing is rendered or reported.
                    if(mNativeAd != null && !TextUtils.isEmpty(mNativeAd.getAdTitle())){
                        renderBannerView();
                    }
                }
            });
        }
    }

    /**
     * Builds the banner from the ad's title, body and call-to-action text with a media view of 100
     * by 56 dp converted to pixels; it runs on the UI thread because startShowAd posts it there.
     */
    private void renderBannerView() {
        MediaView mediaView = new MediaView(ctx);

        mBannerLayout = new FrameLayout(ctx);
        NativeBannerViewBuilder builder = new NativeBannerViewBuilder();
        NativeBannerView bannerView = builder.setRenderType(1)
                .setNativeAdLayout(mBannerLayout)
                .setMediaView(mediaView)
                .setTitle(mNativeAd.getAdTitle())
                .setDesc(mNativeAd.getAdBodyText())
                .setCtaText(mNativeAd.getAdCallToActionText())
                .setMediaLayoutType(1)
                .setMediaH(com.common.common.utils.DensityUtils.dip2px(ctx, 56.0F))
                .setMediaW(com.common.common.utils.DensityUtils.dip2px(ctx, 100.0F))
                .build(ctx);
        bannerView.render(new RenderCallback() {
            @Override
            public void onRenderFail(String msg) {
                log("onRenderFail ");
                // A render failure is reported as a request failure with code -999, even though
                // loading already succeeded.
                notifyRequestAdFail(-999, msg);
            }

            @Override
            public void onRenderSuccess(NativeBannerView nativeBannerView) {
                log("onRenderSuccess ");
                List<View> clickableViews = new ArrayList<>();
                clickableViews.add(mBannerLayout);
                // Registering after a successful render ties clicks on the whole banner layout and
                // on the media view to the ad; only then is the view added.
                mNativeAd.registerViewForInteraction(mBannerLayout, mediaView, null, clickableViews);
                addAdView(nativeBannerView);
            }
        });
    }

    /**
     * Load results are dropped once isTimeOut is set, so a late callback cannot report after the
     * request timed out.
     */
    NativeAdListener nativeAdListener = new NativeAdListener() {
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
            // Load failures are also dropped when there is no activity or it is finishing.
            if (!isTimeOut && ctx != null && !((Activity) ctx).isFinishing()) {
                log("onAdFailedToLoad " + vungleError.getErrorMessage());
                notifyRequestAdFail(vungleError.getCode(), vungleError.getErrorMessage());
            }
        }

        @Override
        public void onAdFailedToPlay(@NonNull BaseAd baseAd, @NonNull VungleError vungleError) {
            notifyShowAdError(vungleError.getCode(), vungleError.getErrorMessage());
        }

        @Override
        public void onAdImpression(@NonNull BaseAd baseAd) {
            log("onAdImpression ");
            // The impression, not the render, is what reports the ad as shown.
            notifyShowAd();
        }

        @Override
        public void onAdLeftApplication(@NonNull BaseAd baseAd) {
        }

        @Override
        public void onAdLoaded(@NonNull BaseAd baseAd) {
            log("onAdLoaded ");
            if (!isTimeOut) {
                // An empty creative id is used if the ad object is null, despite the annotation.
                setCreativeId(baseAd != null ? baseAd.getCreativeId() : "");
                notifyRequestAdSuccess();
            }
        }

        @Override
        public void onAdStart(@NonNull BaseAd baseAd) {
        }
    };

    private void log(String msg) {
        // Every message is prefixed with the platform id and the adapter label.
        com.jh.utils.LogUtil.LogDByDebug(adPlatConfig.platId + TAG + msg);
    }
}
