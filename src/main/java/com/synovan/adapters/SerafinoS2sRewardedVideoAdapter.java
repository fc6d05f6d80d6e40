/*
 * Runs a server-side-bid rewarded video through the AdSurge SDK. preLoadBid makes sure the SDK is
 * initialised and waits briefly for a bidder token before building the bid request. onBidResult
 * keeps the payload. receiveBidResult fills auction macros in the win or loss URL before reporting
 * it. startRequestAd loads a RewardedAd with that payload, and startShowAd shows it on the UI
 * thread. The adLoaded flag is set by the first load callback and cleared by a new request, a
 * timeout, a show or clearing the cache, and isLoaded reports it.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.adsurge.adn.ads.AdConfig;
import com.adsurge.adn.ads.AdSurgeAd;
import com.adsurge.adn.ads.AdSurgeAdError;
import com.adsurge.adn.ads.rewarded.RewardItem;
import com.adsurge.adn.ads.rewarded.RewardedAd;
import com.adsurge.adn.ads.rewarded.RewardedAdListener;
import com.adsurge.adn.managers.AdSurgeAdSdk;
import com.common.common.utils.ValueUtils;
import com.jh.utils.LogUtil;

import bidding.BidRequest;
import bidding.BidResult;
import config.AdPlatConfig3;
import config.AdzConfig;
import request.AdRequestContext;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SerafinoS2sRewardedVideoAdapter extends AdapterBase {
    public static final int ADPLAT_S2S_ID = 419;
    private String mAppid, mUnitid;
    private RewardedAd rewardedAd;
    private BidResult resultBidder;
    private String mPayload;
    /**
     * Filled by the bidder-token callback and reset to "" on failure; an empty token means
     * preLoadBid returns no request.
     */
    private String token = "";
    /**
     * Also keeps success from being notified twice within one request.
     */
    private boolean adLoaded = false;

    @Override
    public boolean isLoaded() {
        log("isLoaded " + adLoaded);
        return adLoaded;
    }

    public SerafinoS2sRewardedVideoAdapter(Context context, AdPlatConfig3 cfg, AdzConfig adz, AdRequestContext requestContext) {
        super(context, cfg, adz, requestContext);
    }

    private void log(String msg) {
        LogUtil.LogDByDebug(adPlatConfig.platId + "------Serafino S2S Video " + msg);
    }

    @Override
    public void onBidResult(BidResult bidResult) {
        log(" onBidResult");
        this.resultBidder = bidResult;
        mPayload = resultBidder.getPayLoad();
        notifyBidPrice(this.resultBidder.getPrice());
        log(" onBidResult mPayload " + mPayload);
    }

    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache");

        // With a missing or finishing Activity the flag is left unchanged.
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }

        adLoaded = false;
    }

    /**
     * 在这里向Bidder请求竞价
     */
    @Override
    protected BidRequest preLoadBid() {
        log(" preLoadBid");
        String idVals = adPlatConfig.adIdVals;
        String[] vals = idVals.split(",");
        // The config needs at least two entries: for "app,unit" the app id is "app" and the unit
        // id is "unit".
        if (vals.length < 2) {
            return null;
        }
        mAppid = vals[0];
        mUnitid = vals[1];
        if (TextUtils.isEmpty(mUnitid) || ctx == null || ((Activity) ctx).isFinishing()) {
            return null;
        }
        if (!AdSurgeSdkManager.getInstance().isInit()) {
            // An uninitialised SDK is started with the app id, and this round yields no bid; a
            // later call bids once isInit is true.
            AdSurgeSdkManager.getInstance().initSDK(ctx, mAppid, null);
            return null;
        }
        // Whichever token callback runs counts the latch down; the wait below lasts at most 50 ms,
        // its boolean result is not checked, and the token check after it decides whether to bid.
        CountDownLatch latch = new CountDownLatch(1);
        AdSurgeAdSdk.getInstance().getBidderToken(new AdSurgeAdSdk.BidderTokenCallback() {

            @Override
            public void onFailure(AdSurgeAdError error) {
                log("onFailure " + error.getErrorMsg());
                token = "";
                latch.countDown();
            }

            @Override
            public void onSuccess(String bidderToken) {
                log("onSuccess bidderToken:" + bidderToken);
                token = bidderToken;
                latch.countDown();
            }
        });

        try {
            log("latch await");
            latch.await(50, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            log("latch await exception " + e.toString());
            // Restores the interrupt flag before giving up on this bid.
            Thread.currentThread().interrupt();
            return null;
        }

        if (TextUtils.isEmpty(token)) {
            return null;
        }


        BidRequest bidRequest = new BidRequest().setAppId(mAppid)
                .setPlacementId(mUnitid)
                .setPlatId(ValueUtils.fromInt(217))
                .setAdzTag(ValueUtils.fromInt(adPlatConfig.platId))
                .setInstl(0)
                .setToken(token)
                .setSdkVer(AdSurgeAdSdk.getSdkVersion())
                .setzKey(adzConfig.adzCode)
                .setAdzType(adzConfig.adzType);

        // The floor is sent unless the custom param is exactly "0"; a missing key counts as not
        // "0".
        boolean s2sReturnFloorPrice = !TextUtils.equals(adzConfig.customParams.get("s2s_return_floor_price"), "0");
        if (s2sReturnFloorPrice) {
            bidRequest.setS2s_return_floor_price(s2sReturnFloorPrice);
            bidRequest.setBidFloor(getConfigAdPrice());
            bidRequest.setBidFloorCur("USD");
        }
        return bidRequest;

    }

    @Override
    public void receiveBidResult(boolean isWinBid, double price, String flag, Map<String, Object> bidResultMap) {
        super.receiveBidResult(isWinBid, price, flag, bidResultMap);
        if (resultBidder == null) {
            return;
        }
        String nUrl = resultBidder.getNurl();
        String lUrl = resultBidder.getLurl();
        // Only the URL for the actual outcome is rewritten, for example "cur=${AUCTION_CURRENCY}"
        // in a loss URL becomes "cur=USD"; the other URL is passed on unchanged.
        if (isWinBid) {
            log("nUrl:" + nUrl);
            if (!TextUtils.isEmpty(nUrl)) {
                nUrl = nUrl.replace("${AUCTION_MIN_TO_WIN_PLACEMENT_TYPE}", "1");
            }
        } else {
            log("lUrl:" + lUrl);
            if (!TextUtils.isEmpty(lUrl)) {
                lUrl = lUrl.replace("${AUCTION_CURRENCY}", "USD").
                        replace("${AUCTION_PLACEMENT_TYPE}", "1").
                        replace("${AUCTION_PRICE_STRATEGY_TYPE}", "2");
            }
        }
        notifyDisplayWinner(isWinBid, nUrl, lUrl, price, flag);

    }

    @Override
    public void requestTimeOut() {
        log("requestTimeOut 请求超时");
        adLoaded = false;
        finish();
    }

    @Override
    public boolean startRequestAd() {
        // The ids are parsed again here, independently of preLoadBid, and both the app id and the
        // unit id must be non-empty.
        String idVals = adPlatConfig.adIdVals;
        String[] vals = idVals.split(",");
        if (vals.length < 2) {
            return false;
        }

        String appId = vals[0];
        String unitId = vals[1];
        if (TextUtils.isEmpty(unitId) || TextUtils.isEmpty(appId)) {
            return false;
        }
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }

        log("startRequestAd");

        // Cleared before the new load so onAdLoaded below notifies success exactly once for this
        // request.
        adLoaded = false;
        // Each request replaces the previous ad object, and the load is started on the calling
        // thread, not posted to the UI thread as the show is.
        rewardedAd = new RewardedAd(ctx, unitId);
        HashMap<String, String> extra = new HashMap<>();
        AdConfig adConfig = new AdConfig.Builder()
                .extra(extra)
                .payload(mPayload)
                .mute(AdConfig.SoundState.MUTED)
                .build();
        rewardedAd.loadAd(adConfig, new RewardedAdListener() {
            @Override
            public void onAdClicked(AdSurgeAd ad) {
                log("onAdClicked");
                notifyClickAd();
            }

            @Override
            public void onAdDismissed(AdSurgeAd ad) {
                log("onAdDismissed");
                notifyCloseVideoAd();
            }

            @Override
            public void onAdFailed(AdSurgeAdError error) {


                String errorStr = "";
                if (error != null) {
                    errorStr = error.getErrorCode() + " " + error.getErrorMsg();
                }
                log("onAdFailed " + errorStr);

                // A null error is reported as code -999 with an empty message.
                notifyRequestAdFail(error != null ? error.getErrorCode() : -999, error != null ? error.getErrorMsg() : "");
            }

            @Override
            public void onAdImpression(AdSurgeAd ad) {
                log("onAdImpression");
                notifyVideoStarted();
            }

            @Override
            public void onAdLoaded(AdSurgeAd ad) {

                log("onAdLoaded " + ad.getRevenue());
                setCreativeId(ad.getCreativeId());
                // Repeated load callbacks still update the creative id but do not notify success
                // again.
                if (!adLoaded) {
                    adLoaded = true;
                    notifyRequestAdSuccess();
                }
            }

            @Override
            public void onUserEarnedReward(AdSurgeAd ad, RewardItem item) {

                log("onUserEarnedReward");
                // Completion and reward are tied to the earned-reward event, separate from
                // dismissal.
                notifyVideoCompleted();
                notifyVideoRewarded("");
            }
        });


        return true;
    }

    @Override
    public void startShowAd() {
        log("startShowAd 展示广告");
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rewardedAd.showAd((Activity) ctx);
            }
        });
        // Cleared right after posting the show, so isLoaded returns false even before the runnable
        // runs.
        adLoaded = false;
    }


}
