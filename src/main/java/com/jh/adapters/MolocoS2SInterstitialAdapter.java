/*
 * Runs server-to-server bidding for a Moloco interstitial. preLoadBid blocks for a short,
 * configurable time to get a Moloco bid token, then builds a BidRequest carrying it. The server's
 * answer arrives in onBidResult, which stores the payload and reports the price. startRequestAd
 * creates an InterstitialAd and loads that payload. receiveBidResult sends a loss notice at once
 * but parks a win notice until startShowAd, which sends it just before showing. On a successful
 * show, the bid's burl is requested on a pool thread.
 */
package com.jh.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.common.common.utils.ValueUtils;
import com.jh.utils.LogUtil;
import com.moloco.sdk.publisher.AdLoad;
import com.moloco.sdk.publisher.InterstitialAd;
import com.moloco.sdk.publisher.InterstitialAdShowListener;
import com.moloco.sdk.publisher.MediationInfo;
import com.moloco.sdk.publisher.Moloco;
import com.moloco.sdk.publisher.MolocoAd;
import com.moloco.sdk.publisher.MolocoAdError;
import com.moloco.sdk.publisher.MolocoBidTokenListener;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import bid.BidRequest;
import bid.BidResult;
import config.AdPlatConfig;
import config.AdzConfig;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import listener.AdPlatformConfig;
import network.HttpUtil;
import threads.ThreadPoolUtil;

public class MolocoS2SInterstitialAdapter extends AdapterBase2 {

    public final static int ADPLAT_S2S_ID = 415;

    private InterstitialAd interstitialAd;
    /**
     * Created in preLoadBid and shared by SDK init, the token request and createInterstitial, so
     * preLoadBid must run before startRequestAd.
     */
    private MediationInfo mediationInfo;
    /**
     * Holds the server payload from onBidResult. startRequestAd refuses to load without it.
     */
    private String mPayload;
    private BidResult resultBidder;
    /**
     * These four fields form the win-notice state. receiveBidResult parks a win here,
     * notifyBidWinBeforeShow sends it at most once, and onBidResult resets all of them for each
     * new bid.
     */
    private boolean winNoticeSent;
    private boolean hasPendingWinNotice;
    private String pendingWinNurl;
    private double pendingWinWinnerPrice;

    /**
     * Written by the token callback, possibly on another thread, and read after the latch wait in
     * preLoadBid.
     */
    private String token;

    public MolocoS2SInterstitialAdapter(Context ctx, AdPlatConfig platConfig, AdzConfig adzConfig, AdPlatformConfig platformConfig) {
        super(ctx, platConfig, adzConfig, platformConfig);
    }

    private void log(String msg) {
        String tag = adPlatConfig.platId + "------Moloco S2S Inter ";
        LogUtil.LogDByDebug(tag + msg);
    }

    /**
     * Sends nothing if a notice was already sent or none is pending. The pending state is cleared
     * and winNoticeSent is set before notifying, so a repeated call does nothing.
     */
    private void notifyBidWinBeforeShow() {
        if (winNoticeSent || !hasPendingWinNotice) {
            return;
        }

        String nurl = pendingWinNurl;
        double winnerPrice = pendingWinWinnerPrice;
        pendingWinNurl = null;
        pendingWinWinnerPrice = 0d;
        hasPendingWinNotice = false;
        winNoticeSent = true;
        notifyDisplayWinner(true, nurl, null, winnerPrice, null);
    }

    @Override
    public boolean isLoaded() {
        if (interstitialAd != null) {
            log("isLoaded " + interstitialAd.isLoaded());
        }
        return interstitialAd != null && interstitialAd.isLoaded();
    }

    @Override
    public void onBidResult(BidResult bidder) {
        log(" onBidResult");
        // The win state is reset so a parked or already-sent notice from the previous bid does not
        // carry over to this one.
        pendingWinNurl = null;
        pendingWinWinnerPrice = 0d;
        hasPendingWinNotice = false;
        winNoticeSent = false;
        resultBidder = bidder;
        mPayload = resultBidder.getPayLoad();

        // Reports the server bid price to the auction.
        notifyBidPrice(resultBidder.getPrice());
        log(" onBidResult mPayload " + mPayload);
    }

    @Override
    public void onFinishClearCache() {
        log(" onFinishClearCache");
        // Drops both listeners and destroys the current ad so it cannot be shown again.
        loadListener = null;
        showListener = null;
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }

    }

    @Override
    protected BidRequest preLoadBid() {
        log(" preLoadBid");
        String appId = "";
        String adUnit = "";
        // adIdVals is read as "appId,adUnit", so "app1,unit1" gives appId "app1" and adUnit
        // "unit1".
        String[] adId = adPlatConfig.adIdVals.split(",");
        if (adId.length >= 2) {
            appId = adId[0];
            adUnit = adId[1];
        } else {
            log("参数配置错误 ");
            return null;
        }

        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(adUnit)) {
            return null;
        }

        mediationInfo = new MediationInfo("Adv");

        // The first call only configures mediation info and starts init, returning null. Later
        // calls take the token path.
        if (!MolocoSdkManager.getInstance().isInit()) {
            MolocoSdkManager.getInstance().setMediationInfo(mediationInfo);
            MolocoSdkManager.getInstance().initSDK(ctx, appId, null);
            return null;
        } else {

            // The token arrives in a callback. The latch turns this into a bounded wait on the
            // calling thread.
            CountDownLatch latch = new CountDownLatch(1);
            // The field is cleared so a token from an earlier call is never sent.
            token = null;
            log("Moloco getBidToken");
            Moloco.getBidToken(mediationInfo, ctx, new MolocoBidTokenListener() {
                @Override
                public void onBidTokenResult(@NonNull String token, @Nullable MolocoAdError.ErrorType errorType) {
                    if (errorType != null) {
                        log("onBidTokenResult errorCode " + errorType.getErrorCode() + " msg " + errorType.getDescription());
                    } else {
                        MolocoS2SInterstitialAdapter.this.token = token;
                    }
                    if (latch != null) {
                        latch.countDown();
                    }
                }
            });
            try {
                log("latch await");
                // The wait time in milliseconds comes from the custom param
                // "moloco_token_wait_time", with 150 as the default. If the wait times out,
                // execution continues with whatever token has been set by then.
                latch.await(ValueUtils.parseInt(adzConfig.customParams.get("moloco_token_wait_time"), 150), TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                log("latch await exception " + e.toString());
                // Restores the interrupt flag and skips this bid.
                Thread.currentThread().interrupt();
                return null;
            }

            // An SDK error or a timeout leaves the token empty, so no request is made.
            if (TextUtils.isEmpty(token)) {
                return null;
            }
            log("Moloco getBidToken success ");

            BidRequest mloRequest = new BidRequest()
                    .setAppId(appId)
                    .setPlacementId(adUnit)
                    .setIdVal(adPlatConfig.adIdVals)
                    .setPlatId(ValueUtils.valueToString(168))
                    .setAdzTag(ValueUtils.valueToString(adPlatConfig.platId))
                    .setInstl(1)
                    .setToken(token)
                    .setzKey(adzConfig.adzCode)
                    .setAdzType(adzConfig.adzType);

            // The floor is sent unless the custom param "s2s_return_floor_price" is exactly "0". A
            // missing param counts as enabled. The floor is the configured ad price in USD.
            boolean s2s_return_floor_price = !TextUtils.equals(adzConfig.customParams.get("s2s_return_floor_price"), "0");
            if (s2s_return_floor_price) {
                mloRequest.setS2s_return_floor_price(s2s_return_floor_price);
                mloRequest.setBidFloor(getConfigAdPrice());
                mloRequest.setBidFloorCur("USD");
            }
            return mloRequest;
        }
    }

    @Override
    public void receiveBidResult(boolean isWinnner, double winnerPrice, String userIdHash, Map<String, Object> auctionInfo) {
        log(" receiveBidResult " + isWinnner + " price " + winnerPrice);
        super.receiveBidResult(isWinnner, winnerPrice, userIdHash, auctionInfo);
        if (resultBidder == null) {
            return;
        }

        String nurl = resultBidder.getNurl();
        String lurl = resultBidder.getLurl();
        // The macro is replaced with winnerPrice times 1000, so 1.25 is substituted as 1250.
        if (!TextUtils.isEmpty(nurl) && nurl.contains("${AUCTION_MINIMUM_BID_TO_WIN}")) {
            nurl = nurl.replace("${AUCTION_MINIMUM_BID_TO_WIN}", ValueUtils.objectToString(winnerPrice * 1000, ""));
        }

        // On a loss, any parked win is discarded and the loss is reported immediately with the
        // lurl and user hash.
        if (!isWinnner) {
            pendingWinNurl = null;
            pendingWinWinnerPrice = 0d;
            hasPendingWinNotice = false;
            notifyDisplayWinner(false, nurl, lurl, winnerPrice, userIdHash);
        } else {
            // On a win, only the first win per bid result is parked. It is sent from startShowAd
            // before the ad is displayed.
            if (!winNoticeSent && !hasPendingWinNotice) {
                pendingWinNurl = nurl;
                pendingWinWinnerPrice = winnerPrice;
                hasPendingWinNotice = true;
            }
        }
    }

    /**
     * Passed to interstitialAd.load in startRequestAd. It maps load outcomes to the base notify
     * methods.
     */
    AdLoad.Listener loadListener = new AdLoad.Listener() {
        @Override
        public void onAdLoadSuccess(@NonNull MolocoAd molocoAd) {
            log("onLoadSuccessed");
            notifyRequestAdSuccess();
        }

        @Override
        public void onAdLoadFailed(@NonNull MolocoAdError molocoAdError) {
            log("onLoadFailed: " + molocoAdError.getErrorType().getErrorCode() + " " + molocoAdError.getDescription());
            // The SDK error type's code is passed through as the failure code.
            notifyRequestAdFail(molocoAdError.getErrorType().getErrorCode(), molocoAdError.getDescription());
        }
    };

    /**
     * Passed to interstitialAd.show in startShowAd. It maps display events to the base notify
     * methods.
     */
    InterstitialAdShowListener showListener = new InterstitialAdShowListener() {
        @Override
        public void onAdShowSuccess(@NonNull MolocoAd molocoAd) {
            log("onInterstitialAdShow");
            notifyShowAd();
            // burl is requested on a pool thread. It is read here, so a newer bid result that
            // arrives before the task runs does not change it.
            if (resultBidder != null && !TextUtils.isEmpty(resultBidder.getBurl())) {
                final String burl = resultBidder.getBurl();
                ThreadPoolUtil.runOnThreadPool(new Runnable() {
                    @Override
                    public void run() {
                        if (!TextUtils.isEmpty(burl)) {
                            HttpUtil.requestUrl(burl, 1000);
                        }
                    }
                });
            }

        }

        @Override
        public void onAdShowFailed(@NonNull MolocoAdError molocoAdError) {
            log("onAdShowFailed");
            notifyShowAdError(molocoAdError.getErrorType().getErrorCode(), molocoAdError.getDescription());
        }

        @Override
        public void onAdHidden(@NonNull MolocoAd molocoAd) {
            log("onInterstitialAdClose");
            notifyCloseAd();
        }

        @Override
        public void onAdClicked(@NonNull MolocoAd molocoAd) {
            log("onInterstitialAdClicked");
            notifyClickAd();
        }

    };

    @Override
    public boolean startRequestAd() {
        log(" 广告开始");
        String appId = "";
        String adUnitId = "";
        String[] adId = adPlatConfig.adIdVals.split(",");
        if (adId.length >= 2) {
            appId = adId[0];
            adUnitId = adId[1];
        } else {
            log("参数配置错误 ");
            return false;
        }
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(adUnitId) || ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }
        // Without a payload from onBidResult, there is nothing to load.
        if (TextUtils.isEmpty(mPayload)) {
            return false;
        }
        // The creation callback stores the new ad and loads the payload as read at that moment. If
        // creation yields no ad, the create error is reported instead.
        Moloco.createInterstitial(mediationInfo, adUnitId, null, new Function2<InterstitialAd, MolocoAdError.AdCreateError, Unit>() {
            @Override
            public Unit invoke(InterstitialAd interstitialAd, MolocoAdError.AdCreateError adCreateError) {
                if (interstitialAd == null) {
                    log("createInterstitial null");
                    notifyRequestAdFail(adCreateError.getErrorCode(), adCreateError.getDescription());
                } else {
                    MolocoS2SInterstitialAdapter.this.interstitialAd = interstitialAd;
                    MolocoS2SInterstitialAdapter.this.interstitialAd.load(mPayload, loadListener);
                }
                return Unit.INSTANCE;
            }
        });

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
                // Sending the parked win notice first makes it go out before the show call.
                if (isLoaded() && interstitialAd != null) {
                    notifyBidWinBeforeShow();
                    interstitialAd.show(showListener);
                }
            }
        });

    }

}
