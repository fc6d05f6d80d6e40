/*
 * Bridges a Facebook Audience Network banner into the bidding flow. preLoadBid builds a bid
 * request from the configured placement id and an SDK token. onBidResult keeps the returned
 * payload and reports its price, and startRequestAd loads an AdView against that payload.
 * startShowAd then places the view in rootView on the UI thread. The view and payload are shared
 * fields, so onBidResult has to run before startRequestAd, and startRequestAd before startShowAd.
 * SDK listener callbacks become load, click and impression notifications, and onFinishClearCache
 * detaches and destroys the view.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdView;
import com.common.common.utils.ValueUtils;
import com.jh.utils.LogUtil;

import bid.BidRequest;
import bid.BidResult;
import config.AdzConfig;
import config.BannerPlatConfig;
import core.AdCallback;

/**
 * facebook横幅
 *
 */
public class FacebookBksBannerAdapter extends BaseBannerAdapter {

    public static final int ADPLAT_BKS_ID = 737;// 广告平台id
    private BidResult resultBidder;
    /**
     * Starts empty and is replaced on each onBidResult; startRequestAd passes it to the AdView
     * both at construction and in the load config.
     */
    private String bidPayLoad = "";
    private String mPlacementId;
    private AdView mFacebookBanner;

    public FacebookBksBannerAdapter(ViewGroup bannerParentView, Context context, BannerPlatConfig bannerPlatConfig,
                                       AdzConfig adExchangeConfig, AdCallback adCallback) {
        super(bannerParentView, context, bannerPlatConfig, adExchangeConfig, adCallback);
    }

    @Override
    public void onBidResult(BidResult bidder) {
        log(" onBidResult");
        resultBidder = bidder;
        // Kept so the later startRequestAd loads the exact creative this bid priced.
        bidPayLoad = resultBidder.getPayLoad();
        notifyBidPrice(resultBidder.getPrice());
    }

    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache");
        // The view is detached before it is destroyed, and then nulled so startShowAd's null check
        // skips a destroyed banner.
        if (rootView != null) {
            rootView.removeView(mFacebookBanner);
        }
        if (mFacebookBanner != null) {
            mFacebookBanner.destroy();
            mFacebookBanner = null;
        }
    }

    @Override
    protected BidRequest preLoadBid() {
        log(" preLoadBid");
        // The cast assumes ctx is an Activity; a finishing Activity yields no bid request.
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return null;
        }
        String[] ids = null;

        // adIdVals must hold at least two comma-separated entries, though only the first is read
        // here, e.g. "111_222,x" gives placement "111_222".
        ids = adPlatConfig.adIdVals.split(",");
        if (ids.length < 2) {
            return null;
        }
        // When the SDK is not ready, initialisation is started and this round produces no bid; a
        // later call can bid once isInit returns true.
        if (!FacebookSdkManager.getInstance().isInit()) {
            log(" sdk no Init");
            FacebookSdkManager.getInstance().initSDK(ctx, "", null);
            return null;
        }
        mPlacementId = ids[0];
        // The app id is the text before the first underscore, e.g. "111_222" gives "111"; an id
        // without an underscore is used whole.
        String appId = mPlacementId.split("_")[0];
        String token = FacebookSdkManager.getInstance().getFaceBookToken(ctx);
        if (TextUtils.isEmpty(token)) {
            log(" no Token");
            return null;
        }

        BidRequest bidRequest = new BidRequest();
        // The bid name joins "facebook_" with the configured platId, e.g. platId 737 gives
        // "facebook_737".
        String bidName = "facebook_" + adPlatConfig.platId;
        bidRequest.setBidName(bidName).setPlatId(ValueUtils.intToString(adPlatConfig.platId))
                .setAppId(appId).setPlacementId(mPlacementId)
                .setToken(token).setInstl(0)
                .setAdzType(adzConfig.adzType).setImpressionId("FB Ad Impression");
        return bidRequest;
    }

    @Override
    public boolean startRequestAd() {
        log(" 广告开始");
        try {
            // Returns true whatever happens; the load outcome arrives later through adListener as
            // onAdLoaded or onError.
            mFacebookBanner = new AdView(ctx, mPlacementId, bidPayLoad);
            AdView.AdViewLoadConfig loadConfig = mFacebookBanner.buildLoadAdConfig()
                    .withAdListener(adListener)
                    .withBid(bidPayLoad).build();
            mFacebookBanner.loadAd(loadConfig);
        } catch (Exception e) {
        }
        return true;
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
                // All existing children are removed first, so only this banner remains, at full
                // width and wrap-content height, centred.
                if (rootView != null && mFacebookBanner != null) {
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    rootView.removeAllViews();
                    rootView.addView(mFacebookBanner, layoutParams);
                }
            }
        });
    }

    private void log(String msg) {
        LogUtil.LogDByDebug(adPlatConfig.platId + "------Facebook BKS Banner " + msg);
    }

    /**
     * Forwards SDK events to the base adapter: load success or failure for the request, and clicks
     * and logged impressions for display.
     */
    private AdListener adListener = new AdListener() {

        @Override
        public void onError(Ad ad, AdError adError) {
            log("onError:" + adError.getErrorMessage());
            notifyRequestAdFail(adError.getErrorCode(), adError.getErrorMessage());
        }

        @Override
        public void onAdLoaded(Ad ad) {

            log("onAdLoaded");
            notifyRequestAdSuccess();
        }

        @Override
        public void onAdClicked(Ad ad) {
            log(" onAdClicked");
            notifyClickAd();
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            // Ad impression logged callback
            log(" onLoggingImpression");
            // The impression callback, not the load, is what gets reported as the ad being shown.
            notifyShowAd();
        }
    };
}
