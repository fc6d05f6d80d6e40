/*
 * Shows an AdSurge banner won through server-to-server bidding. preLoadBid parses the app and unit
 * ids and makes sure the SDK is initialised. It then fetches a bidder token, waiting at most 50
 * ms, and returns a BidRequest built with that token. onBidResult keeps the payload and reports
 * the price, and receiveBidResult fills auction macros in the win or loss notice URL before
 * passing it on. startRequestAd creates a fresh AdView, wires its listener and loads it with the
 * payload. startShowAd places the view in the container at a height of 50 dp, and
 * onFinishClearCache detaches it.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.adsurge.adn.ads.AdConfig;
import com.adsurge.adn.ads.AdSurgeAd;
import com.adsurge.adn.ads.AdSurgeAdError;
import com.adsurge.adn.ads.AdSurgeAdSize;
import com.adsurge.adn.ads.banner.AdView;
import com.adsurge.adn.ads.banner.BannerAdListener;
import com.adsurge.adn.managers.AdSurgeAdSdk;
import com.common.common.utils.DensityUtils;
import com.common.common.utils.ValueUtils;
import com.jh.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import bidding.BidRequest;
import bidding.BidResult;
import callback.AdCallback;
import config.AdPlatConfig2;
import config.AdzConfig;

/**
 * Serafino S2S Banner Adapter
 */
public class SerafinoS2sBannerAdapter extends BaseBannerAdapter {
    public static final int ADPLAT_S2S_ID = 419;

    /**
     * A new AdView is created on each startRequestAd; onFinishClearCache only detaches it from its
     * parent.
     */
    private AdView adView;
    private String mAppid;
    private String mUnitid;
    /**
     * Filled by onBidResult and handed to AdConfig.payload when the banner loads.
     */
    private String mPayload;

    private BidResult resultBidder;

    /**
     * Holds the last value written by the token callback. If the wait times out, the value from an
     * earlier call is still here and is the one checked.
     */
    private String token = "";


    public SerafinoS2sBannerAdapter(ViewGroup adParentContainer, Context ctx, AdPlatConfig2 adPlatConfig2, AdzConfig adzConfig, AdCallback callback) {
        super(adParentContainer, ctx, adPlatConfig2, adzConfig, callback);
    }

    private void log(String msg) {
        String str = adPlatConfig.platId + "------Serafino S2S Banner ";
        LogUtil.LogDByDebug(str + msg);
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
    public void onFinishClearCache() {
        log(" onFinishClearCache");
        if (adView != null) {
            ViewGroup parent = (ViewGroup) adView.getParent();
            if (parent != null) {
                parent.removeView(adView);
            }
        }
    }

    @Override
    protected BidRequest preLoadBid() {
        log(" preLoadBid");
        String adIdVals = adPlatConfig.adIdVals;
        String[] adIdVal = adIdVals.split(",");
        // The ad id string needs at least "appId,unitId"; "a,b" sets mAppid "a" and mUnitid "b".
        if (adIdVal.length < 2) {
            return null;
        }
        mAppid = adIdVal[0];
        mUnitid = adIdVal[1];

        if (TextUtils.isEmpty(mUnitid)) {
            return null;
        }

        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return null;
        }

        // Starts SDK init and skips this bid round; a later call can bid once init has completed.
        if (!AdSurgeSdkManager.getInstance().isInit()) {
            AdSurgeSdkManager.getInstance().initSDK(ctx, mAppid, null);
            return null;
        }

        //获取 bidderToken
        CountDownLatch latch = new CountDownLatch(1);
        AdSurgeAdSdk.getInstance().getBidderToken(new AdSurgeAdSdk.BidderTokenCallback() {
            @Override
            public void onSuccess(String bidderToken) {
                log("onSuccess bidderToken:" + bidderToken);
                token = bidderToken;
                latch.countDown();
            }

            @Override
            public void onFailure(AdSurgeAdError error) {
                log("onFailure " + error.getErrorMsg());
                token = "";//失败后清空之前失败的token
                latch.countDown();
            }
        });

        try {
            log("latch await");
            // 等待 latch 被计数为零，或者发生超时
            latch.await(50, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            log("latch await exception " + e.toString());
            // 处理中断异常
            Thread.currentThread().interrupt();
            // Restores the interrupt flag so callers can still see it, and makes no bid.
            return null;
        }


        if (TextUtils.isEmpty(token)) {
            return null;
        }
        return new BidRequest()
                .setAppId(mAppid)
                .setPlacementId(mUnitid)
                .setPlatId(ValueUtils.convert(217))
                .setAdzTag(ValueUtils.convert(adPlatConfig.platId))
                .setInstl(0)
                .setToken(token)
                .setSdkVer(AdSurgeAdSdk.getSdkVersion())
                .setzKey(adzConfig.adzCode)
                .setAdzType(adzConfig.adzType);

    }

    @Override
    public void receiveBidResult(boolean win, double price, String basicImpRit, Map<String, Object> extraMap) {
        super.receiveBidResult(win, price, basicImpRit, extraMap);
        // If no bid result was stored, the method returns without calling notifyDisplayWinner.
        if (resultBidder == null) {
            return;
        }
        String nUrl = resultBidder.getNurl();
        String lUrl = resultBidder.getLurl();
        // Fill the auction macros in the win / loss notice urls
        if (win) {
            log("nUrl:" + nUrl);
            if (!TextUtils.isEmpty(nUrl)) {
                // A win fills one macro and a loss fills three, each with a fixed string. For
                // example "...cur=${AUCTION_CURRENCY}" becomes "...cur=USD". Empty URLs are passed
                // on unchanged.
                nUrl = nUrl.replace("${AUCTION_MIN_TO_WIN_PLACEMENT_TYPE}", "3");
            }
        } else {
            log("lUrl:" + lUrl);
            if (!TextUtils.isEmpty(lUrl)) {
                lUrl = lUrl.replace("${AUCTION_CURRENCY}", "USD")
                        .replace("${AUCTION_PLACEMENT_TYPE}", "3")
                        .replace("${AUCTION_PRICE_STRATEGY_TYPE}", "2");
            }
        }
        notifyDisplayWinner(win, nUrl, lUrl, price, basicImpRit);
    }

    @Override//Cache advertising
    public boolean startRequestAd() {
        String adIdVals = adPlatConfig.adIdVals;
        String[] adIdVal = adIdVals.split(",");

        if (adIdVal.length < 2) {
            return false;
        }
        String appId = adIdVal[0];
        String unitId = adIdVal[1];

        // Both ids are required here, while preLoadBid checks only the unit id.
        if (TextUtils.isEmpty(unitId) || TextUtils.isEmpty(appId)) {
            return false;
        }

        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }

        // As in preLoadBid, an uninitialised SDK only starts init and refuses this request.
        if (!AdSurgeSdkManager.getInstance().isInit()) {
            AdSurgeSdkManager.getInstance().initSDK(ctx, appId, null);
            return false;
        }
        log("startRequestAd");
        adView = new AdView(ctx, unitId);
        adView.setListener(new BannerAdListener() {
            @Override
            public void onAdClicked(AdSurgeAd ad) {
                log("onAdClicked");
                notifyClickAd();
            }

            @Override
            public void onAdDismissed(AdSurgeAd ad) {
                log("onAdDismissed");
                notifyCloseAd();
            }

            @Override
            public void onAdFailed(AdSurgeAdError error) {
                String errorStr = "";
                if (error != null) {
                    errorStr = error.getErrorCode() + " " + error.getErrorMsg();
                }
                log("onAdFailed " + errorStr);
                // A null error is reported with code -999 and an empty message.
                notifyRequestAdFail(error != null ? error.getErrorCode() : -999, error != null ? error.getErrorMsg() : "");
            }

            @Override
            public void onAdImpression(AdSurgeAd ad) {
                log("onAdImpression");
                notifyShowAd();
            }

            @Override
            public void onAdLoaded(AdSurgeAd ad) {
                log("onAdLoaded");
                if (ad != null) {
                    // The creative id is recorded before success is reported, so it is available
                    // when the base class handles the success.
                    setCreativeId(ad.getCreativeId());
                }
                notifyRequestAdSuccess();
            }
        });

        // No extra parameters are sent; the map is left empty.
        HashMap<String, String> extraParams = new HashMap<String, String>();
        AdConfig adConfig = new AdConfig
                .Builder()
                .extra(extraParams)
                .payload(mPayload)
                .mute(AdConfig.SoundState.MUTED)
                .adSize(AdSurgeAdSize.BANNER)
                .build();
        adView.loadAd(adConfig);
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
                log(" showBannerView");
                if (adView != null) {
                    // A View can have only one parent, so the view is removed from any earlier
                    // container before it is added again.
                    ViewGroup parent = (ViewGroup) adView.getParent();
                    if (parent != null) {
                        parent.removeView(adView);
                    }
                    // Width wraps the content and height is 50 dp converted to pixels for this
                    // screen; the banner is centred in its parent.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DensityUtils.dpToPx(ctx, 50.0F));
                    params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    addAdView(adView, params);
                }
            }
        });
    }

}
