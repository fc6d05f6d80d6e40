/*
 * Implements server-to-server bidding for a Moloco banner on top of BaseBannerAdapter. preLoadBid
 * fetches a bid token, waiting briefly on a latch, and returns a BidRequest; onBidResult then
 * stores the bid and its payload, and startRequestAd creates a Banner and loads that payload.
 * receiveBidResult reports a loss at once but holds a win notice, which startShowAd sends through
 * notifyBidWinBeforeShow just before adding the view. The load and show listeners map SDK events
 * to the base notifications, and a successful show also fires the bid's burl on a worker thread.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.moloco.sdk.publisher.AdLoad;
import com.moloco.sdk.publisher.Banner;
import com.moloco.sdk.publisher.BannerAdShowListener;
import com.moloco.sdk.publisher.MediationInfo;
import com.moloco.sdk.publisher.Moloco;
import com.moloco.sdk.publisher.MolocoAd;
import com.moloco.sdk.publisher.MolocoAdError;
import com.moloco.sdk.publisher.MolocoBidTokenListener;

import com.common.common.utils.ValueUtils;
import com.jh.utils.LogUtil;
import bidding.BidRequest;
import bidding.BidResult;
import executor.ThreadPoolUtil;
import config.AdPlatConfig2;
import config.AdzConfig;
import callback.AdCallback;
import network.HttpUtil;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public class MolocoS2SBanner extends BaseBannerAdapter {

    public static final int ADPLAT_S2S_ID = 415;

    /**
     * Set in the createBanner callback and added to the layout by startShowAd.
     */
    private Banner adView;
    /**
     * Bid payload from the last onBidResult; startRequestAd refuses to load without it.
     */
    private String mPayload;
    /**
     * Written by the token callback and read by preLoadBid after the latch wait.
     */
    private String token;
    private MediationInfo mediationInfo;
    /**
     * The latest bid; its nurl, lurl and burl are read for the notices.
     */
    private BidResult resultBidder;

    /**
     * Win-notice state: a win is held as pending until show, and winNoticeSent keeps it to one
     * notice per bid result; onBidResult resets all four fields.
     */
    private boolean hasPendingWinNotice;
    private String pendingWinNurl;
    private double pendingWinWinnerPrice;
    private boolean winNoticeSent;

    /**
     * 构造器
     */
    public MolocoS2SBanner(ViewGroup viewGroup, Context context, AdPlatConfig2 adPlatConfig2,
                                  AdzConfig adzConfig, AdCallback adCallback) {
        super(viewGroup, context, adPlatConfig2, adzConfig, adCallback);
    }

    private void log(String msg) {
        String tag = adPlatConfig.platId + "------Moloco S2S Banner ";
        LogUtil.LogDByDebug(tag + msg);
    }

    // 返回的nurl里面需要替换${AUCTION_MINIMUM_BID_TO_WIN}宏
    @Override
    public void receiveBidResult(boolean isWin, double winnerPrice, String failLurl, Map<String, Object> tpInfo) {
        log(" receiveBidResult " + isWin + " price " + winnerPrice);
        super.receiveBidResult(isWin, winnerPrice, failLurl, tpInfo);
        if (resultBidder == null){
            return;
        }
        String winUrl = resultBidder.getNurl();
        String lurl = resultBidder.getLurl();
        // The macro is replaced only when present; for example, winnerPrice 0.5 puts 500.0, as
        // converted by ValueUtils.objectToString, into the URL.
        if (!TextUtils.isEmpty(winUrl) && winUrl.contains("${AUCTION_MINIMUM_BID_TO_WIN}")) {
            //这里用的是ecpm * 1000进行替换
            String ecpm = ValueUtils.objectToString(1000 * winnerPrice, "");
            winUrl = winUrl.replace("${AUCTION_MINIMUM_BID_TO_WIN}", ecpm);
        }
        // A loss clears any held win and is reported right away with both nurl and lurl. A win is
        // stored only if no notice was sent or held for this bid, so repeated win calls keep the
        // first URL and price.
        if (!isWin) {
            pendingWinNurl = null;
            pendingWinWinnerPrice = 0;
            hasPendingWinNotice = false;
            notifyDisplayWinner(false, winUrl, lurl, winnerPrice, failLurl);
        } else if (!winNoticeSent && !hasPendingWinNotice) {
            // 胜出时先暂存，展示前再上报
            pendingWinNurl = winUrl;
            pendingWinWinnerPrice = winnerPrice;
            hasPendingWinNotice = true;
        }
    }

    // 回调获取当前平台的看价答案
    @Override
    public void onBidResult(BidResult bidResult) {
        log(" onBidResult");
        // A new bid starts a fresh win-notice cycle, so a notice sent for the previous bid does
        // not block this one.
        pendingWinNurl = null;
        pendingWinWinnerPrice = 0;
        hasPendingWinNotice = false;
        winNoticeSent = false;
        resultBidder = bidResult;
        mPayload = resultBidder.getPayLoad();
        notifyBidPrice(resultBidder.getPrice());
        log(" onBidResult mPayload "+ mPayload);
    }

    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache ");
        // The view is removed and destroyed only when both it and rootView exist.
        if (adView != null && rootView != null) {
            rootView.removeView(adView);
            adView.destroy();
        }
    }

    // 获取竞价token并构建竞价请求
    @Override
    protected BidRequest preLoadBid() {
        log(" preLoadBid");
        //moloco
        String[] adsId = adPlatConfig.adIdVals.split(",");

        // Needs at least an app id and a placement id, as in "app,placement".
        if (adsId.length < 2) {
            log("参数配置错误 ");
            return null;
        }

        String appId = adsId[0];
        String adId = adsId[1];

        if (TextUtils.isEmpty(appId)
                || TextUtils.isEmpty(adId)) {

            return null;
        }

        mediationInfo = new MediationInfo("Adv");
        // If the SDK is not ready, initialization is started with the mediation info and no bid
        // request is made this round.
        if (!MolocoSdkManager.getInstance().isInit()){
            MolocoSdkManager.getInstance().setMediationInfo(mediationInfo);
            MolocoSdkManager.getInstance().initSDK(ctx,appId,null);
            return null;
        }
        // Cleared first so that a token from an earlier call cannot be reused if this one times
        // out or fails.
        token = null;
        CountDownLatch latch = new CountDownLatch(1);
        log("Moloco getBidToken");
        // The callback counts the latch down on both success and error, so the wait ends early
        // either way; an error leaves token null.
        Moloco.getBidToken(mediationInfo, ctx, new MolocoBidTokenListener() {
            @Override
            public void onBidTokenResult(@NonNull String bidToken, @Nullable MolocoAdError.ErrorType errorType) {
                if(errorType != null) {
                    log("onBidTokenResult errorCode " + errorType.getErrorCode() + " msg " + errorType.getDescription());
                } else {
                    token = bidToken;
                }
                if (latch != null) {
                    latch.countDown();
                }
            }
        });
        // The wait blocks the calling thread for up to moloco_token_wait_time ms from
        // customParams, with 150 as the default; a timeout is not an error and simply leaves token
        // empty.
        try {
            log("latch await");
            // 等待token返回，超时时间可配置，默认150ms
            latch.await(ValueUtils.objectToInt(adzConfig.customParams.get("moloco_token_wait_time"), 150), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            log("latch await exception " + e.toString());
            // 等待被中断时直接取消请求
            Thread.currentThread().interrupt();
            return null;
        }

        // No token, whether from an error or a timeout, means no bid request.
        if (TextUtils.isEmpty(token)){
            return null;
        }
        log("Moloco getBidToken success ");
        // The request carries the whole id string, the configured platId as the adz tag, instl 0
        // and the fetched token.
        return new BidRequest().setAppId(appId).setPlacementId(adId).setIdVal(adPlatConfig.adIdVals)
                .setPlatId(ValueUtils.intToString(168)).setAdzTag(ValueUtils.intToString(adPlatConfig.platId)).setInstl(0).setToken(token)
                .setzKey(adzConfig.adzCode).setAdzType(adzConfig.adzType);
    }

    // 请求广告
    @Override
    public boolean startRequestAd() {
        log(" 广告开始");
        String[] adsId = adPlatConfig.adIdVals.split(",");

        if (adsId.length < 2) {
            log("参数配置错误 ");
            return false;
        }

        String appId = adsId[0];
        String adId = adsId[1];

        if (TextUtils.isEmpty(appId)
                || TextUtils.isEmpty(adId)) {

            return false;
        }
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }

        // An empty payload means no bid result has been received, so there is nothing to load.
        if (TextUtils.isEmpty(mPayload)) {
            return false;
        }

        // Banner creation is asynchronous: the method returns true once creation has started, and
        // the outcome arrives later through notifyRequestAdFail or the load listener.
        Moloco.createBanner(mediationInfo, adId, null, new Function2<Banner, MolocoAdError.AdCreateError, Unit>() {
            @Override
            public Unit invoke(Banner banner, MolocoAdError.AdCreateError adCreateError) {
                // A null banner is reported with adCreateError's code and description.
                if (banner == null) {
                    log("createBanner null");
                    notifyRequestAdFail(adCreateError.getErrorCode(), adCreateError.getDescription());
                } else {
                    adView = banner;
                    adView.setAdShowListener(showListener);
                    // The show listener is attached before load, and load renders the payload
                    // taken from onBidResult.
                    adView.load(mPayload, loadListener);
                }

                return Unit.INSTANCE;
            }
        });

        return true;
    }

    // 显示广告
    @Override
    public void startShowAd() {
        log(" startShowAd ");
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adView != null) {
                    // A view can have only one parent, so it is detached from any earlier
                    // container before addAdView.
                    if (adView.getParent() != null) {
                        ((ViewGroup)adView.getParent()).removeView(adView);
                    }
                    // The held win notice goes out here, right before the view is attached, and
                    // only on the first show for the bid.
                    notifyBidWinBeforeShow();

                    addAdView(adView);
                }
            }
        });

    }

    private void notifyBidWinBeforeShow() {
        // Nothing is sent if a notice already went out or no win is held.
        if (winNoticeSent || !hasPendingWinNotice) {
            return;
        }

        String nurl = pendingWinNurl;
        double winPrice = pendingWinWinnerPrice;

        // State is cleared and winNoticeSent is set before notifying, so a second call sends
        // nothing.
        pendingWinNurl = null;
        pendingWinWinnerPrice = 0;
        hasPendingWinNotice = false;
        winNoticeSent = true;

        notifyDisplayWinner(true, nurl, null, winPrice, null);
    }


    // 广告加载回调接口
    AdLoad.Listener loadListener = new AdLoad.Listener() {
        // 当广告加载失败则会调用 onAdLoadFailed
        @Override
        public void onAdLoadFailed(@NonNull MolocoAdError molocoAdError) {
            log("onLoadFailed: " + molocoAdError.getErrorType().getErrorCode() + " " + molocoAdError.getDescription());
            // Passes the SDK error code and description through unchanged.
            notifyRequestAdFail(molocoAdError.getErrorType().getErrorCode(),molocoAdError.getDescription());
        }

        // 触发此方法后，广告加载完毕可请求广告展示
        @Override
        public void onAdLoadSuccess(@NonNull MolocoAd ad) {
            log("onLoadSuccessed");
            notifyRequestAdSuccess();
        }
    };

    // 广告播放回调接口
    BannerAdShowListener showListener = new BannerAdShowListener() {
        // 广告隐藏时调用
        @Override
        public void onAdHidden(@NonNull MolocoAd ad) {
            log("onAdHidden");
        }

        // 当广告显示失败时触发此方法
        @Override
        public void onAdShowFailed(@NonNull MolocoAdError molocoAdError) {
            log("onAdShowFailed: " + molocoAdError.getErrorType().getErrorCode() + " " + molocoAdError.getDescription());
            // Show failures are reported with the SDK's error code and text.
            notifyShowAdError(molocoAdError.getErrorType().getErrorCode(),molocoAdError.getDescription());
        }

        // 当广告展示成功时触发此方法，并在线程池中上报burl
        @Override
        public void onAdShowSuccess(@NonNull MolocoAd ad) {
            log("onAdShowSuccess");
            notifyShowAd();
            if(resultBidder != null && !TextUtils.isEmpty(resultBidder.getBurl())){
                // The burl is read here, before the worker thread runs, because resultBidder may
                // be replaced by a newer bid in the meantime.
                final String burl =  resultBidder.getBurl();
                ThreadPoolUtil.runOnThreadPool(new Runnable() {
                    @Override
                    public void run() {
                        if(!TextUtils.isEmpty(burl)) {
                            // The burl request runs off the UI thread, with 1000 passed to
                            // HttpUtil.sendRequest.
                            HttpUtil.sendRequest(burl, 1000);
                        }
                    }
                });
            }
        }

        // 每当用户点击广告时触发此方法
        @Override
        public void onAdClicked(@NonNull MolocoAd ad) {
            log("onAdClicked");
            notifyClickAd();
        }
    };

}
