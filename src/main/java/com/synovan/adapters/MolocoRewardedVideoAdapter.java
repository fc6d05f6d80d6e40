/*
 * Runs a server-to-server bid, then load and show, for a Moloco rewarded interstitial. preLoadBid
 * fetches a bid token and builds the bid request. If the SDK is not yet initialized, it starts
 * initialization and skips that round. onBidResult stores the payload and price. startRequestAd
 * then creates the ad and loads that payload, and startShowAd displays it. A win from
 * receiveBidResult is held and reported once, just before show; a loss is reported at once.
 * preLoadBid must run first, because startRequestAd uses its mediationInfo and needs the payload.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jh.utils.LogUtil;
import com.moloco.sdk.publisher.AdLoad;
import com.moloco.sdk.publisher.MediationInfo;
import com.moloco.sdk.publisher.Moloco;
import com.moloco.sdk.publisher.MolocoAd;
import com.moloco.sdk.publisher.MolocoAdError;
import com.moloco.sdk.publisher.MolocoBidTokenListener;
import com.moloco.sdk.publisher.RewardedInterstitialAd;
import com.moloco.sdk.publisher.RewardedInterstitialAdShowListener;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import network.HttpUtil;
import threading.ThreadPoolUtil;

public class MolocoRewardedVideoAdapter extends VideoAdapter {
    public final static int ADPLAT_S2S_ID = 415;
    private RewardedInterstitialAd videoAd;
    /**
     * Latest bid result; it supplies the payload, price, burl, nurl and lurl used later.
     */
    private bid.BidResult resultBidder;
    private MediationInfo mediationInfo;
    /**
     * Payload from the bid result; startRequestAd refuses to load while it is empty.
     */
    private String mPayload;
    /**
     * Written by the bid-token callback, which may run on another thread than the waiting caller.
     */
    private String token;

    //待发送的 WIN price
    private String pendingWinNurl;
    //要上传的胜利价格
    private double pendingWinWinnerPrice;

    //是否需要上传胜利价格标志
    private boolean hasPendingWinNotice;
    //胜利信息已经上报了
    private boolean winNoticeSent;

    public MolocoRewardedVideoAdapter(Context ctx, config.AdPlatConfig3 platConfig3, config.AdzConfig adzConfig,
                                      request.AdRequestContext adRequestContext) {
        super(ctx, platConfig3, adzConfig,adRequestContext);
    }

    private void log(String msg) {
        LogUtil.LogDByDebug(adPlatConfig.platId + "------Moloco S2S Video " + msg);
    }

    @Override
    protected bid.BidRequest preLoadBid() {
        log(" preLoadBid");
        // adIdVals is expected as "appId,placementId", and extra pieces are ignored. For example,
        // "abc,p1" gives appId abc and placementId p1. Because split drops trailing empties,
        // "abc," yields one piece and returns null.
        String[] adIdVals = adPlatConfig.adIdVals.split(",");
        if (adIdVals.length < 2) {
            // 后台 AppId PlacementId 分开录入
            log("参数配置错误 ");
            return null;
        }
        String appId = adIdVals[0];
        String placementId = adIdVals[1];
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(placementId)) {
            return null;
        }
        // A new MediationInfo is built on every call and kept in the field, so startRequestAd uses
        // the one from the latest preLoadBid.
        mediationInfo = new MediationInfo("Adv");
        // With no initialized SDK, this round produces no bid; it only starts initialization so
        // that a later call can bid.
        if (!MolocoSdkManager.getInstance().isInit()){
            MolocoSdkManager.getInstance().setMediationInfo(mediationInfo);
            MolocoSdkManager.getInstance().initSDK(ctx, appId, null);
            return null;
        }
        // Declare a CountDownLatch with 1 count
        final CountDownLatch tokenLatch = new CountDownLatch(1);

        // The callback counts down on success and on error alike, so a failed token request ends
        // the wait early instead of using the full timeout.
        log( "Moloco getBidToken");
        // Get the bid token
        Moloco.getBidToken(mediationInfo, ctx, new MolocoBidTokenListener() {

            @Override
            public void onBidTokenResult(@NonNull String token, @Nullable MolocoAdError.ErrorType errorType) {
                // On error the field is left untouched, so any token stored by an earlier call
                // remains.
                if (errorType != null) {
                    log("onBidTokenResult errorCode " + errorType.getErrorCode() + " msg " + errorType.getDescription());
                } else {
                    MolocoRewardedVideoAdapter.this.token = token;
                }
                if (tokenLatch != null){
                    tokenLatch.countDown();
                }
            }
        });

        try {
            // Wait for the token to be received
            log("latch await");
            // Blocks the calling thread for at most moloco_token_wait_time milliseconds,
            // defaulting to 150. A token arriving after the timeout is not waited for.
            tokenLatch.await(com.common.common.utils.ValueUtils.getInt( adzConfig.customParams.get("moloco_token_wait_time"), 150), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            log("latch await exception " + e.toString());
            // Restores the interrupt flag that await cleared, so code further up the stack can
            // still see the interruption.
            Thread.currentThread().interrupt();
            return null;
        }
        // An empty token, from a timeout or error with no earlier token, means no bid request this
        // round.
        if (TextUtils.isEmpty(token)){
            return null;
        }else {
            log("Moloco getBidToken success ");
        }

        // The platform field is the constant 168 as a string, the configured platId travels as the
        // adz tag, and instl is 0.
        bid.BidRequest bidRequest = new bid.BidRequest().setAppId(appId).setPlacementId(placementId)
                .setIdVal(adPlatConfig.adIdVals).setPlatId( com.common.common.utils.ValueUtils.intToString(168))
                .setAdzTag( com.common.common.utils.ValueUtils.intToString( adPlatConfig.platId)).setInstl(0)
                .setToken(token)
                .setzKey(adzConfig.adzCode).setAdzType(adzConfig.adzType);
        // Missing or any value other than "0" enables the floor. TextUtils.equals(null, "0") is
        // false, so the floor is sent by default.
        boolean s2sReturnFloorPrice = !TextUtils.equals(adzConfig.customParams.get("s2s_return_floor_price"), "0");
        if (s2sReturnFloorPrice) {
            bidRequest.setS2s_return_floor_price(s2sReturnFloorPrice);
            // The configured ad price becomes the floor, stated in USD.
            bidRequest.setBidFloor(getConfigAdPrice());
            bidRequest.setBidFloorCur("USD");
        }
        return bidRequest;
    }

    @Override
    public void onBidResult(bid.BidResult resultBidder) {
        log(" onBidResult");
        //一些参数初始化
        pendingWinNurl = null;
        pendingWinWinnerPrice = 0.0d;
        hasPendingWinNotice = false;
        winNoticeSent = false;

        this.resultBidder = resultBidder;
        mPayload = this.resultBidder.getPayLoad();
        // Passes the bid price up to the base class.
        notifyBidPrice(this.resultBidder.getPrice());
        log(" onBidResult mPayload " + mPayload);
    }

    @Override
    public boolean isLoaded() {
        if (videoAd != null) {
            log("isLoaded " + videoAd.isLoaded());
        }
        // Requires both an ad object and the SDK's own loaded state.
        return videoAd != null && videoAd.isLoaded();
    }

    @Override
    public void startShowAd() {
        log(" startShowAd");
        // ctx must be an Activity; the show call is posted to its UI thread.
        if (ctx == null || ((Activity) ctx).isFinishing()) return;
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again inside the runnable because the ad may have changed between
                // posting and running.
                if (isLoaded() && videoAd != null) {
                    //showAd 之前上报bid胜利
                    notifyBidWinBeforeShow();
                    videoAd.show(showAdListener);
                }
            }
        });
    }

    /**
     * AdLoad.Listener определяет методы обратного вызова, обеспечивающие базовое отслеживание
     * загрузки рекламы.
     */
    AdLoad.Listener adLoadListener = new AdLoad.Listener() {
        /**
         * @param molocoAd the loaded ad.
         * Позвоните, когда загрузка рекламы была успешной.
         */
        @Override
        public void onAdLoadSuccess(@NonNull MolocoAd molocoAd) {
            log("onLoadSuccessed");
            // Load success is reported through the base class, which the caller then uses to
            // decide on showing.
            notifyRequestAdSuccess();
        }

        /**
         * @param error the error with information on why the load failed.
         * Позвоните при неудачной загрузке рекламы.
         */
        @Override
        public void onAdLoadFailed(@NonNull MolocoAdError error) {
            // The same error-type code and description go to the log and the failure notice.
            log("onLoadFailed: " + error.getErrorType().getErrorCode() + " " + error.getDescription());
            notifyRequestAdFail(error.getErrorType().getErrorCode(), error.getDescription());
        }
    };

    /**
     * RewardedInterstitialAdShowListener defines callback methods to provide base tracking of the
     * lifecycle of a rewarded interstitial ad.
     */
    RewardedInterstitialAdShowListener showAdListener = new RewardedInterstitialAdShowListener() {

        /**
         * Called when the ad was shown.
         */
        @Override
        public void onAdShowSuccess(@NonNull MolocoAd ad) {
            log("onAdShowSuccess");
            // After the start notice, the bid's burl is fired once on a pool thread, keeping the
            // network call off the UI thread.
            notifyVideoStarted();

            if (resultBidder != null && !TextUtils.isEmpty(resultBidder.getBurl())) {
                ThreadPoolUtil.runOnThreadPool(new Runnable() {
                    @Override
                    public void run() {
                        // Reads burl again when the task runs, from whatever resultBidder holds at
                        // that moment.
                        String burl = resultBidder.getBurl();
                        if (!TextUtils.isEmpty(burl)) {
                            HttpUtil.sendRequest(burl, 1000);
                        }
                    }
                });
            }
        }

        /**
         * Called when the ad could not be shown.
         */
        @Override
        public void onAdShowFailed(@NonNull MolocoAdError error) {
            log("onAdShowFailed");
            // The SDK's error-type code and description are forwarded as the show error.
            notifyShowAdError(error.getErrorType().getErrorCode(), error.getDescription());
        }

        /**
         * Call this callback when user clicked the ad.
         */
        @Override
        public void onAdClicked(@NonNull MolocoAd ad) {
            log("onAdClicked");
            notifyClickAd();
        }

        /**
         * Called when the rewarded video starts.
         */
        @Override
        public void onRewardedVideoStarted(@NonNull MolocoAd ad) {
            // Log only; reward and completion are reported from onUserRewarded.
            log("onRewardedVideoStarted");
        }

        /**
         * Called when the rewarded video completes.
         */
        @Override
        public void onRewardedVideoCompleted(@NonNull MolocoAd ad) {
            log("onRewardedVideoCompleted");
        }

        /**
         * Called when the user is eligible to earn the reward.
         */
        @Override
        public void onUserRewarded(@NonNull MolocoAd ad) {
            log("onUserRewarded");
            // Reward is reported before completion, with an empty string as its argument.
            notifyVideoRewarded("");
            notifyVideoCompleted();
        }

        /**
         * Call this callback when user dismissed (e.g. closed) the ad.
         */
        @Override
        public void onAdHidden(@NonNull MolocoAd ad) {
            log("onAdHidden");
            // Closing the ad is reported as the video close event.
            notifyCloseVideoAd();
        }
    };

    @Override
    public boolean startRequestAd() {
        log( " 广告开始");
        // Same appId/placementId parsing and checks as preLoadBid.
        String[] adIdVals = adPlatConfig.adIdVals.split(",");
        if (adIdVals.length < 2) {
            // 后台 AppId PlacementId 分开录入
            log("参数配置错误 ");
            return false;
        }
        String appId = adIdVals[0];
        String placementId = adIdVals[1];
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(placementId)) {
            return false;
        }
        if (ctx == null || ((Activity) ctx).isFinishing()) return false;

        // Only a bid result that carried a payload can be loaded; without one the request fails
        // immediately.
        if (TextUtils.isEmpty(mPayload)){
            return false;
        }

        // Creation is asynchronous. A null ad reports failure with the creation error, and
        // otherwise the ad is kept and loaded with the stored payload through adLoadListener.
        Moloco.createRewardedInterstitial(mediationInfo, placementId, null, new Function2<RewardedInterstitialAd, MolocoAdError.AdCreateError, Unit>() {
            @Override
            public Unit invoke(RewardedInterstitialAd ad, MolocoAdError.AdCreateError error) {
                if (ad == null) {
                    log("createRewardedInterstitial null");
                    notifyRequestAdFail(error.getErrorCode(), error.getDescription());
                } else {
                    videoAd = ad;
                    videoAd.load(mPayload, adLoadListener);
                }
                return Unit.INSTANCE;
            }
        });
        // True means creation was started; the load outcome arrives later through the listeners.
        return true;
    }

    @Override
    public void onFinishClearCache() {
        log(" onFinishClearCache");
        // Drops both listeners and destroys the current ad, releasing the SDK object.
        adLoadListener = null;
        showAdListener = null;
        if(videoAd != null){
            videoAd.destroy();
            videoAd = null;
        }
    }

    /**
     * Sends the held win notice at most once per bid result, using the nurl and price saved by
     * receiveBidResult.
     */
    private void notifyBidWinBeforeShow() {
        //若没有了胜利标志，或者已经上报过一次win了，不再上报胜利价格
        if (!winNoticeSent && hasPendingWinNotice) {
            //锁住，不再重复上报
            String nurl = pendingWinNurl;
            double winnerPrice = pendingWinWinnerPrice;
            // Pending fields are cleared and the sent flag is set before notifying, so a second
            // show cannot report the win again.
            pendingWinNurl = null;
            pendingWinWinnerPrice = 0.0d;
            hasPendingWinNotice = false;
            winNoticeSent = true;
            notifyDisplayWinner(true, nurl, null, winnerPrice, null);
        }
    }

    @Override
    public void receiveBidResult(boolean isWin, double losePrice, String lossurl, Map<String, Object> extralInfo) {
        log( " receiveBidResult " + isWin + " price " + losePrice);
        // The base class is informed first; the rest needs a stored bid result.
        super.receiveBidResult(isWin, losePrice, lossurl, extralInfo);
        if (resultBidder == null) return;
        String nurl = resultBidder.getNurl();
        String lurl = resultBidder.getLurl();

        //moloco 自定义宏的nurl
        //${AUCTION_MINIMUM_BID_TO_WIN} = 客户竞胜价格 * 1000
        if (!TextUtils.isEmpty(nurl)) {
            // The macro receives losePrice multiplied by 1000. For example, 1.25 becomes 1250.0
            // before formatting by ValueUtils.doubleToString.
            if (nurl.contains("${AUCTION_MINIMUM_BID_TO_WIN}")) {
                double winPrice = losePrice * 1000;
                String winSendStrPrice = com.common.common.utils.ValueUtils.doubleToString(winPrice, "");
                nurl = nurl.replace("${AUCTION_MINIMUM_BID_TO_WIN}", winSendStrPrice);
            }
        }

        // A loss clears any held win and is reported immediately with the bid's lurl and the
        // caller's loss URL. winNoticeSent is left as it is.
        if (!isWin) {
            //若输了，重置胜利信息和标志位
            pendingWinNurl = null;
            pendingWinWinnerPrice = 0.0d;
            hasPendingWinNotice = false;
            notifyDisplayWinner(false, nurl, lurl, losePrice, lossurl);
            return;
        }
        //若胜利了，且还没有上报过，并且也没有挂起的上报要求：
        //本地缓存胜利信息和标志,但暂时不发送
        if (!winNoticeSent && !hasPendingWinNotice) {
            // The price passed in as losePrice is what is stored and later reported as the winner
            // price.
            pendingWinNurl = nurl;
            pendingWinWinnerPrice = losePrice;
            hasPendingWinNotice = true;
        }
    }
}
