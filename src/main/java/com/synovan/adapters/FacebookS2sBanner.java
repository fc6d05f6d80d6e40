/*
 * Runs a banner through a server-to-server bidding flow with the Facebook ads SDK. preLoadBid
 * builds a BidRequest from the configured ids and an SDK token, and it records the placement id.
 * onBidResult then stores the returned payload and price. startRequestAd builds an AdView from
 * that placement id and payload, and adListener forwards load, error, impression and click events
 * to the base notify methods. startShowAd attaches the view to rootView, receiveBidResult reports
 * the auction outcome with the stored bid's notice URLs, and onFinishClearCache detaches and
 * destroys the view.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.common.common.utils.ValueUtils;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdView;
import com.jh.utils.LogUtil;

import java.util.Map;

import bidding.BidRequest;
import bidding.BidResult;
import config.AdPlatConfig2;
import config.AdzConfig;
import listeners.AdCallback;

public class FacebookS2sBanner extends BaseBannerAdapter {
    public static final int ADPLAT_S2S_ID = 563;

    private String mPlacementId;
    private AdView mFacebookBanner;
    /**
     * Empty until onBidResult runs; startRequestAd passes it to both the AdView constructor and
     * withBid.
     */
    private String bidPayLoad = "";
    private BidResult resultBidder;
    public FacebookS2sBanner(ViewGroup viewGroup, Context context, AdPlatConfig2 adPlatConfig, AdzConfig adzConfig, AdCallback adCallback) {
        super(viewGroup, context, adPlatConfig, adzConfig, adCallback);
    }

    /**
     * Keeps the whole result so receiveBidResult can later read its win and loss URLs, then
     * reports the bid price to the base class.
     */
    @Override
    public void onBidResult(BidResult bidResult) {
        log(" onBidResult");
        resultBidder = bidResult;
        bidPayLoad = bidResult.getPayLoad();
        notifyBidPrice(resultBidder.getPrice());
    }

    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache");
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

        // ctx is cast to Activity, so it must be one; a null context or a finishing activity
        // produces no bid request.
        if (ctx == null || ((Activity)ctx).isFinishing()) {
            return null;
        }
        String[] ids = adPlatConfig.adIdVals.split(",");
        // At least four comma-separated values are required, though only the first is read here,
        // e.g. "111_222,a,b,c" gives the placement "111_222".
        if (ids.length < 4) {
            return null;
        }

        // Starts SDK init with an empty id and no callback, then skips this bid round; a later
        // call can bid once init has finished.
        if (!FacebookSdkManager.getInstance().isInit()) {
            log(" sdk no Init");
            FacebookSdkManager.getInstance().initSDK(ctx, "",null);
            return null;
        }

        // Set here and read by startRequestAd, so a bid must be prepared before the ad request.
        mPlacementId = ids[0];

        // The app id is the text before the first underscore, e.g. "111_222" gives "111"; with no
        // underscore it is the whole id.
        String appid = mPlacementId.split("_")[0];

        String token = FacebookSdkManager.getInstance().getFaceBookToken(ctx);
        // Without a bidding token no request is built.
        if (TextUtils.isEmpty(token)) {
            log(" no Token");
            return null;
        }

        return new BidRequest()
                .setAppId(appid)
                .setPlacementId(mPlacementId)
                .setIdVal(adPlatConfig.adIdVals)
                .setPlatId(ValueUtils.intToString(17))
                .setAdzTag(ValueUtils.intToString(adPlatConfig.platId))
                .setMaterialType(1)
                .setInstl(0)
                .setToken(token)
                .setzKey(adzConfig.adzCode)
                .setAdzType(adzConfig.adzType);
    }

    @Override
    public void receiveBidResult(boolean isWinner, double secondPrice, String type, Map<String, Object> winnerInfo) {
        super.receiveBidResult(isWinner, secondPrice, type, winnerInfo);
        // Null means no bid result was ever received, so only the base class handles the outcome.
        if (resultBidder == null) {
            return;
        }

        notifyDisplayWinner(isWinner, resultBidder.getNurl(), resultBidder.getLurl(), secondPrice, type);
    }

    @Override
    public boolean startRequestAd() {
        log(" 广告开始");

        // Any exception while building or loading is caught without a report, and the method still
        // returns true; the real outcome arrives only through adListener.
        try {
            mFacebookBanner = new AdView(ctx, mPlacementId, bidPayLoad);
            // Request an ad

            AdView.AdViewLoadConfig loadAdConfig = mFacebookBanner.buildLoadAdConfig()
                    .withAdListener(adListener)
                    .withBid(bidPayLoad)
                    .build();
            mFacebookBanner.loadAd(loadAdConfig);
        } catch (Exception e) {
        }

        return true;
    }

    @Override
    public void startShowAd() {
        log(" startShowAd ");
        if (ctx == null || ((Activity)ctx).isFinishing()) {
            return;
        }
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (rootView != null && mFacebookBanner != null) {
                    RelativeLayout.LayoutParams bannerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    bannerParams.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
                    // Clears any earlier banner so only this one is shown, stretched to full width
                    // and centered.
                    rootView.removeAllViews();
                    rootView.addView(mFacebookBanner,bannerParams);
                }
            }
        });
    }

    private void log(String msg) {
        LogUtil.LogDByDebug(adPlatConfig.platId + "------Facebook S2S Banner " + msg);
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when
     * startRequestAd uses it.
     */
    private AdListener adListener = new AdListener() {
        @Override
        public void onError(Ad ad, AdError adError) {
            log("onError:"+adError.getErrorMessage());
            notifyRequestAdFail(adError.getErrorCode(), adError.getErrorMessage());
        }

        @Override
        public void onAdLoaded(Ad ad) {
            log("onAdLoaded");
            notifyRequestAdSuccess();
        }

        /**
         * 曝光回调
         * @param ad
         */
        @Override
        public void onLoggingImpression(Ad ad) {
            log(" onLoggingImpression");
            notifyShowAd();
        }

        @Override
        public void onAdClicked(Ad ad) {
            log(" onAdClicked");
            notifyClickAd();
        }
    };

}
