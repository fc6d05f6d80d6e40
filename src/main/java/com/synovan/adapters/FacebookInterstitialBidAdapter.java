/*
 * Serves a Facebook Audience Network interstitial through a bidding flow. preLoadBid reads the
 * placement id from the first config entry, derives the app id from it and builds a BidRequest
 * carrying the SDK token. onBidResult stores the returned payload and reports the price.
 * startRequestAd then creates the InterstitialAd for the stored placement and loads it with that
 * payload. The calls must run in the order preLoadBid, onBidResult, startRequestAd, because the
 * placement and payload fields are set only in the first two. One shared listener reports load,
 * error, click and dismissal, and startShowAd shows the ad on the UI thread.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.common.common.utils.ValueUtils;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.jh.utils.LogUtil;

import java.util.Map;

import bidding.BidRequest;
import bidding.BidResult;
import callback.AdPlatformConfig;
import config.AdPlatConfig;
import config.AdzConfig;

public class FacebookInterstitialBidAdapter extends BaseInterstitialAdapter {

    public static final int ADPLAT_BKS_ID = 737;
    private InterstitialAd mFacebookInterstitialAd;
    /**
     * Assigned only in preLoadBid; startRequestAd builds the ad with whatever value it holds.
     */
    private String mPlacementId;

    private BidResult resultBidder;

    /**
     * Stays empty until onBidResult supplies the payload that startRequestAd passes to withBid.
     */
    private String bidPayLoad = "";

    public FacebookInterstitialBidAdapter(Context ctx, AdPlatConfig adPlatConfig, AdzConfig adzConfig, AdPlatformConfig adPlatformConfig) {
        super(ctx, adPlatConfig, adzConfig, adPlatformConfig);
    }

    /**
     * One listener instance is reused for every load. onError is always reported as a request
     * failure, whether the error comes before or after loading.
     */
    private InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {

        @Override
        public void onInterstitialDisplayed(Ad ad) {
            log("onInterstitialDisplayed");
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            log("onInterstitialDismissed");
            notifyCloseAd();
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            String msg = adError.getErrorMessage();
            log("onError:" + msg);
            notifyRequestAdFail(adError.getErrorCode(), adError.getErrorMessage());
        }

        @Override
        public void onAdLoaded(Ad ad) {
            log("onAdLoaded");
            notifyRequestAdSuccess();
        }

        @Override
        public void onAdClicked(Ad ad) {
            log("onAdClicked");
            notifyClickAd();
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            log("onLoggingImpression");
        }
    };

    private void log(String msg) {
        String str = adPlatConfig.platId + "------Facebook BKS Interstitial ";
        LogUtil.LogDByDebug(str + msg);
    }

    @Override
    public boolean isLoaded() {
        // An ad counts as ready only while the SDK says it is loaded and it has not been
        // invalidated since.
        return mFacebookInterstitialAd != null && mFacebookInterstitialAd.isAdLoaded() && !mFacebookInterstitialAd.isAdInvalidated();
    }

    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache");
        if (mFacebookInterstitialAd != null) {
            // The SDK ad is destroyed before the reference is dropped, so its resources are
            // released as well as forgotten.
            mFacebookInterstitialAd.destroy();
            mFacebookInterstitialAd = null;
        }
    }

    @Override
    protected BidRequest preLoadBid() {
        log(" preLoadBid");

        if (ctx == null) {
            return null;
        }

        String adIdVals = adPlatConfig.adIdVals;
        String[] adIdVal = adIdVals.split(",");

        // At least two entries are required even though only the first one is read.
        if (adIdVal.length < 2) {
            return null;
        }

        // Starts SDK init and returns no bid for this round; a later call made after init finishes
        // can produce one.
        if (!FacebookSdkManager.getInstance().isInit()) {
            log(" sdk no Init");
            FacebookSdkManager.getInstance().initSDK(ctx, "", null);
            return null;
        }

        mPlacementId = adIdVal[0];
        // The app id is the part before the first underscore, for example "123_456" gives app id
        // "123".
        String[] adId = mPlacementId.split("_");
        String appId = adId[0];

        String token = FacebookSdkManager.getInstance().getFaceBookToken(ctx);
        // Without a bidder token no request can be built, so no bid is made.
        if (TextUtils.isEmpty(token)) return null;

        String bidName = "facebook_" + adPlatConfig.platId;

        BidRequest bidRequest = new BidRequest()
                .setBidName(bidName)
                .setPlatId(ValueUtils.convert(adPlatConfig.platId))
                .setAppId(appId)
                .setPlacementId(mPlacementId)
                .setToken(token)
                .setInstl(1)
                .setAdzType(adzConfig.adzType)
                .setImpressionId("FB Ad Impression");

        // Anything other than the exact string "0" enables the floor price, including a missing
        // key: TextUtils.equals(null, "0") is false, so the flag becomes true.
        boolean bksReturnFloorPrice = !TextUtils.equals(adzConfig.customParams.get("s2s_return_floor_price"), "0");
        if (bksReturnFloorPrice) {
            bidRequest.setBks_return_floor_price(bksReturnFloorPrice);
            bidRequest.setBidFloor(getConfigAdPrice());
            String wfName = "Facebook_" + adPlatConfig.platId;
            bidRequest.setWfName(wfName);
        }
        return bidRequest;
    }

    @Override
    public void onBidResult(BidResult result) {
        log(" onBidResult");
        resultBidder = result;
        // Keeps the payload that startRequestAd needs in order to load the winning bid.
        bidPayLoad = resultBidder.getPayLoad();
        notifyBidPrice(resultBidder.getPrice());
    }

    @Override
    public void receiveBidResult(boolean win, double price, String basicImpRit, Map<String, Object> extraMap) {
        super.receiveBidResult(win, price, basicImpRit, extraMap);
    }

    @Override//Advertising timed out
    public void requestTimeOut() {
        // Only logs; no failure is reported from this adapter on timeout.
        log("requestTimeOut");
    }

    @Override//Cache advertising
    public boolean startRequestAd() {
        log(" 广告开始");

        // mPlacementId comes from preLoadBid, so that method must have run successfully before
        // this one.
        mFacebookInterstitialAd = new InterstitialAd(ctx, mPlacementId);
        InterstitialAd.InterstitialLoadAdConfig loadAdConfig = mFacebookInterstitialAd.buildLoadAdConfig()
                .withAdListener(interstitialAdListener)
                .withBid(bidPayLoad)
                .build();
        mFacebookInterstitialAd.loadAd(loadAdConfig);
        return true;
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
                if (isLoaded()) {
                    mFacebookInterstitialAd.show();
                    // The show is reported right after show() is called, not from
                    // onInterstitialDisplayed, which only logs.
                    notifyShowAd();
                }
            }
        });
    }


}
