/*
 * Runs a Vungle rewarded video through server-to-server bidding. preLoadBid starts the SDK if
 * needed, fetches a bidding token while blocking up to 150 ms and builds a bid request.
 * onBidResult keeps the returned markup, and startRequestAd creates a RewardedAd and loads it.
 * startShowAd plays the ad on the UI thread once canPlayAd is true. placementId, token, adMarkup
 * and mRewardedAd are shared fields, so preLoadBid and onBidResult must run before startRequestAd.
 * Listener callbacks become load, start, click, reward and close notifications.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.vungle.ads.AdConfig;
import com.vungle.ads.BaseAd;
import com.vungle.ads.BidTokenCallback;
import com.vungle.ads.RewardedAd;
import com.vungle.ads.RewardedAdListener;
import com.vungle.ads.VungleAds;
import com.vungle.ads.VungleError;
import com.common.common.UserAppHelper;
import com.common.common.utils.ValueUtils;
import com.jh.utils.LogUtil;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import bid.BidRequest;
import bid.BidResult;
import config.AdzConfig;
import config.VideoPlatConfig;
import core.AdRequestContext;

/**
 * Vungle激励s2s
 *
 */
public class VungleS2SRewardedAdapter extends AdapterBase {

    public static final int ADPLAT_S2S_ID = 790;// 广告平台id
    private String adMarkup;
    private RewardedAd mRewardedAd;
    private BidResult resultBidder;
    /**
     * Null until preLoadBid reads the config, which startRequestAd relies on.
     */
    private String placementId = null;
    /**
     * Written from the SDK token callback and read after the latch wait.
     */
    private String token;

    public VungleS2SRewardedAdapter(Context context, VideoPlatConfig adPlatConfig, AdzConfig adzConfig,
                                    AdRequestContext adRequestContext) {
        super(context, adPlatConfig, adzConfig, adRequestContext);
    }

    @Override
    public boolean isLoaded() {
        // Playable only when an ad exists and the SDK reports it can play.
        return mRewardedAd != null && mRewardedAd.canPlayAd();
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onBidResult(BidResult bidder) {
        log(" onBidResult");
        resultBidder = bidder;
        // The markup is what startRequestAd passes to load.
        adMarkup = resultBidder.getPayLoad();
        notifyBidPrice(resultBidder.getPrice());
    }

    @Override
    public void onFinishClearCache() {
        // Only logs; the current RewardedAd stays referenced.
        log("onFinishClearCache");
    }

    @Override
    protected BidRequest preLoadBid() {
        log(" preLoadBid");
        // 获取appId,placementId
        String[] ids = null;
        // adIdVals needs at least two comma-separated entries: index 0 is the app id and index 1
        // the placement, e.g. "app1,pl1".
        ids = adPlatConfig.adIdVals.split(",");
        if (ids.length < 2) {
            return null;
        }
        // placementId is stored before the init check, so it is set even when this round returns
        // no request.
        placementId = ids[1];
        if (!VungleInitManager.getInstance().isInit()) {
            VungleInitManager.getInstance().initSDK(ctx, ids[0], null);
            log(" vungle s2s not init");
            return null;
        }
        // One count, released by either the token or the error callback.
        final CountDownLatch latch = new CountDownLatch(1);
        log("getBidToken");
        VungleAds.getBiddingToken(UserAppHelper.getApplication().getApplicationContext(), new BidTokenCallback() {
            @Override
            public void onBidTokenCollected(@NonNull String bidToken) {
                log("onBidTokenCollected " + bidToken);
                token = bidToken;
                latch.countDown();
            }

            @Override
            public void onBidTokenError(@NonNull String error) {
                log("onBidTokenError " + error);
                latch.countDown();
            }
        });

        try {
            log("latch await");
            // If neither callback fires within 150 ms the wait ends on its own, and the token
            // check below decides whether to bid.
            latch.await(150, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            log("latch await exception " + e.toString());
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
            return null;
        }
        if (TextUtils.isEmpty(token)) {
            log("preLoadBid token null");
            return null;
        }

        BidRequest bidRequest = new BidRequest();
        // The platform id sent is a fixed value, and the configured platId travels as the adz tag.
        bidRequest.setAppId(ids[0]).setPlacementId(placementId).setPlatId(ValueUtils.intToString(7))
                .setAdzTag(ValueUtils.intToString(adPlatConfig.platId)).setInstl(0)
                .setToken(token).setzKey(adzConfig.adzCode).setAdzType(adzConfig.adzType);
        // Same floor rule as other S2S adapters: a missing or non-"0" param sends the configured
        // price as a USD floor.
        boolean s2sReturnFloorPrice = !TextUtils.equals(adzConfig.customParams.get("s2s_return_floor_price"), "0");
        if (s2sReturnFloorPrice) {
            bidRequest.setS2s_return_floor_price(s2sReturnFloorPrice);
            bidRequest.setBidFloor(getConfigAdPrice());
            bidRequest.setBidFloorCur("USD");
        }
        return bidRequest;
    }

    /**
     * 竞价结果回调
     */
    @Override
    public void receiveBidResult(boolean winResult, double winPrice, String dspName, Map<String, Object> loseReason) {
        super.receiveBidResult(winResult, winPrice, dspName, loseReason);
        if (resultBidder == null) {
            return;
        }
        // Win or loss is forwarded with the stored win and loss notice URLs.
        notifyDisplayWinner(winResult, resultBidder.getNurl(), resultBidder.getLurl(), winPrice, dspName);
    }

    @Override
    public void requestTimeOut() {
        // A timeout is only logged here; no cleanup runs.
        log("requestTimeOut ");
    }

    private void log(String msg) {
        LogUtil.LogDByDebug(adPlatConfig.platId + "------Vungle S2S Video " + msg);
    }

    @Override
    public boolean startRequestAd() {
        log(" 广告开始");
        // A new RewardedAd with default config replaces any earlier one; the listener is attached
        // before load so the load callbacks arrive.
        mRewardedAd = new RewardedAd(ctx, placementId, new AdConfig());
        mRewardedAd.setAdListener(mRewardedAdListener);
        mRewardedAd.load(adMarkup);
        return true;
    }

    @Override
    public void startShowAd() {
        log(" startShowAd");
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }
        ((Activity) ctx).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Rechecked on the UI thread, so play runs only on an ad that can currently play.
                if (isLoaded()) {
                    mRewardedAd.play(ctx);
                }
            }
        });
    }

    private RewardedAdListener mRewardedAdListener = new RewardedAdListener() {
        @Override
        public void onAdClicked(@NonNull BaseAd baseAd) {
            log("onAdClicked ");
            notifyClickAd();
        }

        @Override
        public void onAdEnd(@NonNull BaseAd baseAd) {
            log("onAdEnd ");
            // The end of the ad is reported as the video closing.
            notifyCloseVideoAd();
        }

        @Override
        public void onAdFailedToLoad(@NonNull BaseAd baseAd, @NonNull VungleError vungleError) {
            log("onAdFailedToLoad " + vungleError.getErrorMessage());
            notifyRequestAdFail(vungleError.getCode(), vungleError.getErrorMessage());
        }

        @Override
        public void onAdFailedToPlay(@NonNull BaseAd baseAd, @NonNull VungleError vungleError) {
            log("onAdFailedToPlay ");
            // A play failure reports the error and also closes the video, so the caller sees it
            // end.
            notifyShowAdError(vungleError.getCode(), vungleError.getErrorMessage());
            notifyCloseVideoAd();
        }

        @Override
        public void onAdImpression(@NonNull BaseAd baseAd) {
            log("onAdImpression ");
            // The impression is what marks the video as started.
            notifyVideoStarted();
        }

        @Override
        public void onAdLeftApplication(@NonNull BaseAd baseAd) {
        }

        @Override
        public void onAdLoaded(@NonNull BaseAd baseAd) {
            log("onAdLoaded ");

            // Falls back to an empty creative id if no ad is passed.
            setCreativeId(baseAd != null ? baseAd.getCreativeId() : "");
            notifyRequestAdSuccess();
        }

        @Override
        public void onAdRewarded(@NonNull BaseAd baseAd) {
            log("onAdRewarded ");
            // A reward counts first as completion and then as a reward with an empty string
            // argument.
            notifyVideoCompleted();
            notifyVideoRewarded("");
        }

        @Override
        public void onAdStart(@NonNull BaseAd baseAd) {
        }

    };

}
