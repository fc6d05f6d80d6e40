/*
 * Runs bid-based interstitial ads through the AdSurge SDK within the BaseInterstitialAdapter
 * auction flow. preLoadBid makes sure the SDK is initialized, waits briefly for a bidder token and
 * builds a server-side bid request. onBidResult keeps the reply and its payload, which
 * startRequestAd later loads into a new InterstitialAd once initSDK reports success.
 * receiveBidResult fills placeholders in the win or loss URL before reporting. The adLoaded flag
 * is shared by the load callback, isLoaded, startShowAd and the cleanup methods, and it tracks
 * whether a loaded ad is waiting to be shown.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import bid.BidRequest;
import bid.BidResult;
import com.adsurge.adn.ads.AdConfig;
import com.adsurge.adn.ads.AdSurgeAd;
import com.adsurge.adn.ads.AdSurgeAdError;
import com.adsurge.adn.ads.interstitial.InterstitialAd;
import com.adsurge.adn.ads.interstitial.InterstitialAdListener;
import com.adsurge.adn.managers.AdSurgeAdSdk;
import com.common.common.utils.ValueUtils;
import com.jh.utils.LogUtil;
import config.AdPlatConfig;
import config.AdzConfig;
import core.AdPlatformConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SerafinoS2SInterstitial extends BaseInterstitialAdapter {
    public static final int ADPLAT_S2S_ID = 419;
    private String mAppid;
    private String mUnitid;
    /**
     * Auction payload set by onBidResult and passed to AdConfig when startRequestAd loads the ad.
     */
    private String mPayload;
    private BidResult resultBidder;
    /**
     * Written by the bidder token callback on whichever thread the SDK uses, and read by
     * preLoadBid once the wait ends.
     */
    private String token="";

    public SerafinoS2SInterstitial(Context context, AdPlatConfig cfg, AdzConfig adzConfig, AdPlatformConfig apc) {
        super(context, cfg, adzConfig, apc);
    }

    private com.adsurge.adn.ads.interstitial.InterstitialAd interstitialAd;
    /**
     * True from the first onAdLoaded until a show is requested, a timeout occurs or the cache is
     * cleared.
     */
    private boolean adLoaded = false;

    @Override
    public boolean isLoaded() {
        log("isLoaded " + adLoaded);
        return adLoaded;
    }

    @Override
    public void onBidResult(BidResult result) {
        log(" onBidResult");
        resultBidder = result;
        mPayload = resultBidder.getPayLoad();
        notifyBidPrice(resultBidder.getPrice());
        log(" onBidResult mPayload " + mPayload);
    }

    @Override
    protected BidRequest preLoadBid() {
        log(" preLoadBid");
        String[] ids = adPlatConfig.adIdVals.split(",");
        // Needs at least two comma-separated entries: "a,u" gives app id "a" and unit id "u".
        if (ids.length < 2) {
            return null;
        }
        mAppid = ids[0];
        mUnitid = ids[1];
        if (TextUtils.isEmpty(mUnitid) || ctx == null
                || ((Activity) ctx).isFinishing()) {
            return null;
        }

        if (!AdSurgeSdkManager.getInstance().isInit()) {//没有初始化 先初始化
            // Unlike the request path, this call passes no callback and then gives up, so the bid
            // is only built on a later call after init finishes.
            AdSurgeSdkManager.getInstance().initSDK(ctx, mAppid, null);
            return null;
        }

        // One count lets preLoadBid block until either token callback runs.
        CountDownLatch latch = new CountDownLatch(1);

        AdSurgeAdSdk.getInstance().getBidderToken(new AdSurgeAdSdk.BidderTokenCallback() {
            @Override
            public void onFailure(AdSurgeAdError e) {
                log("onFailure "+e.getErrorMsg());
                token ="";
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
            // Waits at most 50 ms; the boolean result is ignored, so the check below reads
            // whatever token holds when the wait ends, whether or not a callback has run.
            latch.await(50, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            log("latch await exception " + e.toString());
            // Sets the interrupt flag again for callers further up and abandons the bid.
            Thread.currentThread().interrupt();
            return null;
        }

        // An empty token means no bid is built, whether the fetch failed or the wait ran out
        // first.
        if (TextUtils.isEmpty(token)) {
            return null;
        }


        BidRequest bidRequest = new BidRequest()
                .setAppId(mAppid)
                .setPlacementId(mUnitid)
                .setPlatId(ValueUtils.valueToString(217))
                .setAdzTag(ValueUtils.valueToString(adPlatConfig.platId))
                .setInstl(0)
                .setToken(token)
                .setSdkVer(AdSurgeAdSdk.getSdkVersion())
                .setzKey(adzConfig.adzCode)
                .setAdzType(adzConfig.adzType);

        boolean s2sReturnFloorPrice = !TextUtils.equals(adzConfig.customParams.get("s2s_return_floor_price"), "0");
        if (s2sReturnFloorPrice) {
            bidRequest.setS2s_return_floor_price(s2sReturnFloorPrice);
            bidRequest.setBidFloor(getConfigAdPrice());
            bidRequest.setBidFloorCur("USD");
        }
        return bidRequest;
    }

    @Override
    public void receiveBidResult(boolean isWinBidder, double secondPrice, String lossTag, Map<String, Object> extra) {
        super.receiveBidResult(isWinBidder, secondPrice, lossTag, extra);
        if (resultBidder == null) {
            return;
        }
        String nUrl = resultBidder.getNurl();
        String lUrl = resultBidder.getLurl();


        // Only the URL for the actual outcome is rewritten, and the other one is passed on
        // unchanged; on a win, "${AUCTION_MIN_TO_WIN_PLACEMENT_TYPE}" in the win URL becomes "2".
        if (isWinBidder) {
            log("nUrl:" + nUrl);
            if (!TextUtils.isEmpty(nUrl)) {
                nUrl = nUrl.replace("${AUCTION_MIN_TO_WIN_PLACEMENT_TYPE}", "2");
            }
        } else {
            log("lUrl:" + lUrl);
            if (!TextUtils.isEmpty(lUrl)) {
                // On a loss, a URL such as
                // "...&cur=${AUCTION_CURRENCY}&pt=${AUCTION_PLACEMENT_TYPE}" becomes
                // "...&cur=USD&pt=2", and the price strategy placeholder likewise becomes "2".
                lUrl = lUrl.replace("${AUCTION_CURRENCY}", "USD")
                        .replace("${AUCTION_PLACEMENT_TYPE}", "2")
                        .replace("${AUCTION_PRICE_STRATEGY_TYPE}", "2")
                ;
            }
        }

        notifyDisplayWinner(isWinBidder, nUrl, lUrl, secondPrice, lossTag);
    }

    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache");
        // The flag is cleared only while the Activity is still alive; otherwise it keeps its
        // value.
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }
        adLoaded = false;
    }

    @Override
    public void requestTimeOut() {
        log("requestTimeOut 请求超时");
        adLoaded = false;
        finish();
    }

    @Override
    public boolean startRequestAd() {
        // Parses adIdVals again instead of reading the fields set in preLoadBid, and also requires
        // a non-empty app id, which preLoadBid does not check.
        String[] ids = adPlatConfig.adIdVals.split(",");
        if (ids.length < 2) {
            return false;
        }
        String appId = ids[0];
        String unitId = ids[1];

        if (TextUtils.isEmpty(unitId) || TextUtils.isEmpty(appId) || ctx == null
                || ((Activity) ctx).isFinishing()) {
            return false;
        }

        // Loading waits for initSDK to report success; onInitFail does nothing, so in that case
        // neither success nor failure is reported for this request.
        AdSurgeSdkManager.getInstance().initSDK(ctx, appId, new BaseSdkInitManager.InitCallback() {
            @Override
            public void onInitSucceed(Object o) {
                log("startRequestAd");
                // Reset before each load so that the first onAdLoaded of this ad reports success.
                adLoaded = false;
                // A new InterstitialAd replaces any earlier one, so startShowAd always shows the
                // most recent load.
                interstitialAd = new InterstitialAd(ctx, unitId);
                HashMap<String, String> extra = new HashMap<>();
                AdConfig adConfig = new AdConfig.Builder()
                        .extra(extra)
                        .payload(mPayload)
                        .mute(AdConfig.SoundState.MUTED)
                        .build();

                interstitialAd.loadAd(adConfig, new InterstitialAdListener() {
                    @Override
                    public void onAdLoaded(AdSurgeAd ad) {
                        log("onAdLoaded " + ad.getRevenue());
                        setCreativeId(ad.getCreativeId());
                        // The flag guard makes notifyRequestAdSuccess fire at most once per load,
                        // even if onAdLoaded is called more than once.
                        if (!adLoaded) {
                            adLoaded = true;
                            notifyRequestAdSuccess();
                        }
                    }

                    @Override
                    public void onAdImpression(AdSurgeAd ad) {
                        log("onAdImpression");
                        notifyShowAd();
                    }

                    @Override
                    public void onAdDismissed(AdSurgeAd ad) {
                        log("onAdDismissed");
                        notifyCloseAd();
                    }

                    @Override
                    public void onAdClicked(AdSurgeAd ad) {
                        log("onAdClicked");
                        notifyClickAd();
                    }

                    @Override
                    public void onAdFailed(AdSurgeAdError error) {
                        String msg = "";
                        if (error != null) {
                            msg = error.getErrorCode() + " " + error.getErrorMsg();
                        }
                        log("onAdFailed " + msg);
                        // A null error is reported as code -999 with an empty message.
                        notifyRequestAdFail(error != null ? error.getErrorCode() : -999, error != null ? error.getErrorMsg() : "");
                    }
                });

            }

            @Override
            public void onInitFail(Object o) {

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
                // Runs on the UI thread and shows the ad held in interstitialAd, which a
                // successful load in startRequestAd has filled.
                interstitialAd.showAd((Activity) ctx);
            }
        });

        // Cleared right after the show is posted and before the runnable runs, so isLoaded reads
        // false as soon as a show has been requested.
        adLoaded = false;
    }

    private void log(String msg) {
        LogUtil.LogDByDebug(adPlatConfig.platId + "------Serafino S2S Inters " + msg);
    }
}
