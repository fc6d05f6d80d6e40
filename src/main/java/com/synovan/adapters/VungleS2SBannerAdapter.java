/*
 * Serves a Vungle banner won through server-to-server bidding. preLoadBid waits briefly for a
 * Vungle bidding token and turns it into a bid request. onBidResult keeps the winning payload,
 * which startRequestAd later passes to the banner's load call. receiveBidResult sends win or loss
 * notices once a bid result exists, and startShowAd attaches the loaded banner. The placement id
 * and markup are set during bidding, so preLoadBid and onBidResult must run before startRequestAd.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.common.common.UserAppHelper;
import com.common.common.utils.ValueUtils;
import com.jh.utils.LogUtil;
import com.vungle.ads.BannerAdListener;
import com.vungle.ads.BaseAd;
import com.vungle.ads.BidTokenCallback;
import com.vungle.ads.VungleAdSize;
import com.vungle.ads.VungleAds;
import com.vungle.ads.VungleBannerView;
import com.vungle.ads.VungleError;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class VungleS2SBannerAdapter extends BaseBannerAdapter {
    /**
     * Set by preLoadBid from the second id entry. It stays null if bidding never reached that
     * point.
     */
    private String placementId = null;
    /**
     * token is filled asynchronously by the bidding-token callback. adMarkup is the payload of the
     * latest bid result.
     */
    private String token, adMarkup;
    public static final int ADPLAT_S2S_ID = 790;
    private VungleBannerView mBannerAd;
    /**
     * Kept so the win or loss notice can use its nurl and lurl.
     */
    private bidding.BidResult resultBidder;

    public VungleS2SBannerAdapter(ViewGroup viewGroup, Context context, adconfig.AdPlatConfig2 adPlatConfig2, adconfig.AdzConfig adzConfig2, adcallback.AdCallback adCallback) {
        super(viewGroup, context, adPlatConfig2, adzConfig2, adCallback);
    }

    private void log(String log) {
        LogUtil.LogDByDebug(adPlatConfig.platId + "------Vungle S2S Banner " + log);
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
        log(" onFinishClearCache");
        log(" rootView:" + rootView);
        if (mBannerAd != null) {
            // Detaches the banner from the container before calling finishAd and removing the
            // listener. The field is then dropped, so the next request builds a fresh view.
            if (rootView != null) {
                rootView.removeView(mBannerAd);
            }

            mBannerAd.finishAd();
            mBannerAd.setAdListener(null);
            mBannerAd = null;
        }
    }

    @Override
    protected bidding.BidRequest preLoadBid() {
        log(" preLoadBid:" + adPlatConfig.adIdVals);
        // Expects "appId,placementId". For example, "app1,pl9" gives placement "pl9", while a
        // single entry returns null and no bid is made.
        String[] ids = adPlatConfig.adIdVals.split(",");
        if (ids.length < 2) {
            return null;
        }
        placementId = ids[1];
        // If the SDK is not ready, init starts and this round gets no bid. A later preLoadBid can
        // proceed once init has finished.
        if (!VungleInitManager.getInstance().isInit()) {
            VungleInitManager.getInstance().initSDK(ctx, ids[0], null);
            log(" vungle s2s not init");
            return null;
        }
        // Cleared so a token from an earlier call cannot be reused if this one fails.
        token = null;
        // Blocks the calling thread for up to 150 ms waiting for the token. Both the success
        // callback and the error callback release the latch.
        CountDownLatch latch = new CountDownLatch(1);
        log("getBidToken");
        VungleAds.getBiddingToken(UserAppHelper.getApplication().getApplicationContext(), new BidTokenCallback() {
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
            latch.await(150, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            log("latch await exception " + ex.toString());
            Thread.currentThread().interrupt();
            return null;
        }
        // Covers the error callback, a timeout and an empty token. In each case no bid request is
        // made.
        if (TextUtils.isEmpty(token)) {
            log("preLoadBid token null");
            return null;
        }
        // This adapter's platId is sent as the adz tag, and instl is set to 0.
        return new bidding.BidRequest().setAppId(ids[0])
                .setPlacementId(placementId)
                .setPlatId(ValueUtils.intToString(7))
                .setAdzTag(ValueUtils.intToString(adPlatConfig.platId))
                .setInstl(0)
                .setToken(token)
                .setzKey(adzConfig.adzCode)
                .setAdzType(adzConfig.adzType);
    }

    @Override
    public void receiveBidResult(boolean isWin, double price, String errReason, Map<String, Object> mapExt) {
        // The base class handles the result first. Notice URLs are sent only if a bid result was
        // received.
        super.receiveBidResult(isWin, price, errReason, mapExt);
        if (resultBidder != null) {
            notifyDisplayWinner(isWin, resultBidder.getNurl(), resultBidder.getLurl(), price, errReason);
        }
    }

    @Override
    public boolean startRequestAd() {
        log(" 广告开始");

        if (ctx != null && !((Activity) ctx).isFinishing()) {
            // Builds a new BANNER-sized view for each request, using the placement id from
            // preLoadBid.
            mBannerAd = new VungleBannerView(ctx, placementId, VungleAdSize.BANNER);
            mBannerAd.setAdListener(new BannerAdListener() {
                @Override
                public void onAdClicked(@NonNull BaseAd baseAd) {
                    log("onAdClicked ");
                    notifyClickAd();
                }

                @Override
                public void onAdEnd(@NonNull BaseAd baseAd) {
                    log("onAdEnd ");
                    notifyCloseAd();

                }

                @Override
                public void onAdFailedToLoad(@NonNull BaseAd baseAd, @NonNull VungleError vungleError) {
                    log("onAdFailedToLoad " + vungleError.getErrorMessage());
                    notifyRequestAdFail(vungleError.getCode(), vungleError.getErrorMessage());
                }

                @Override
                public void onAdFailedToPlay(@NonNull BaseAd baseAd, @NonNull VungleError vungleError) {
                    log("onAdFailedToPlay " + vungleError.getErrorMessage());
                    notifyShowAdError(vungleError.getCode(), vungleError.getErrorMessage());
                    // A play failure is reported as a show error and then as a close.
                    notifyCloseAd();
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
                    notifyRequestAdSuccess();
                    setCreativeId(baseAd != null ? baseAd.getCreativeId() : "");
                }

                @Override
                public void onAdStart(@NonNull BaseAd baseAd) {

                }
            });
            // Loads the ad from the bid markup. Success or failure arrives through the listener
            // above.
            mBannerAd.load(adMarkup);
            return true;
        }
        return false;
    }

    @Override
    public void startShowAd() {
        log(" startShowAd ");
        if (ctx != null && !((Activity) ctx).isFinishing()) {
            ((Activity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Attaches the banner only if a request created it and it has not been cleared
                    // since.
                    if (mBannerAd != null) {
                        addAdView(mBannerAd);
                    }
                }
            });
        }
    }
}
