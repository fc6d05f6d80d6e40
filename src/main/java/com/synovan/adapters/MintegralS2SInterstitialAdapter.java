/*
 * Runs a Mintegral interstitial through server-to-server bidding. preLoadBid reads the app and
 * unit ids from config, takes the SDK buyer uid as the token and builds a bid request with an
 * optional price floor. onBidResult keeps the returned payload, and startRequestAd builds a bid
 * handler on the UI thread that loads from it. startShowAd shows the ad once the handler reports a
 * bid ready. mbBidNewInterstitialHandler is state shared by isLoaded, the listener and show, and
 * each request replaces it. receiveBidResult forwards the win or loss with the stored notice URLs.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.mbridge.msdk.mbbid.out.BidManager;
import com.mbridge.msdk.newinterstitial.out.MBBidNewInterstitialHandler;
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener;
import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.RewardInfo;
import com.common.common.utils.ValueUtils;
import com.jh.utils.LogUtil;

import java.util.Map;

import bid.BidRequest;
import bid.BidResult;
import config.AdPlatConfig;
import config.AdzConfig;
import core.AdPlatformConfig;

/**
 * mintegral插屏s2s
 *
 */
public class MintegralS2SInterstitialAdapter extends BaseInterstitialAdapter {

    public static final int ADPLAT_S2S_ID = 789; // 广告平台id

    private String mAppid;
    private String mUnitid;
    private String mPayload;
    private MBBidNewInterstitialHandler mbBidNewInterstitialHandler;
    private BidResult resultBidder;

    public MintegralS2SInterstitialAdapter(Context ctx, AdPlatConfig adPlatConfig, AdzConfig adzConfig,
                                           AdPlatformConfig adPlatformConfig) {
        super(ctx, adPlatConfig, adzConfig, adPlatformConfig);
    }

    @Override
    public boolean isLoaded() {
        // Ready only while a handler exists and the SDK reports its bid ready.
        return mbBidNewInterstitialHandler != null && mbBidNewInterstitialHandler.isBidReady();
    }

    @Override
    public void onBidResult(BidResult bidder) {
        log(" onBidResult");
        resultBidder = bidder;
        // Kept for startRequestAd, which loads only when this payload is non-empty.
        mPayload = bidder.getPayLoad();
        notifyBidPrice(resultBidder.getPrice());
        log(" onBidResult mPayload " + mPayload);
    }

    @Override
    public void onFinishClearCache() {
        // Dropping the handler makes isLoaded report false until the next request builds a new
        // handler.
        log(" onFinishClearCache");
        if (mbBidNewInterstitialHandler != null) {
            mbBidNewInterstitialHandler = null;
        }
    }

    @Override
    protected BidRequest preLoadBid() {
        log(" preLoadBid");
        // 获取appId,appKey,unitId
        String[] ids = null;
        // adIdVals needs at least three comma-separated entries: index 0 is the app id and index 2
        // the unit id, e.g. "app,key,unit" gives app "app" and unit "unit".
        ids = adPlatConfig.adIdVals.split(",");
        if (ids.length < 3) {
            return null;
        }
        mAppid = ids[0];
        mUnitid = ids[2];
        if (TextUtils.isEmpty(mUnitid) || ctx == null || ((Activity) ctx).isFinishing()) {
            return null;
        }
        if (!MintegralSdkManager.getInstance().isInit()) {
            // Initialisation receives the whole adIdVals string; this round yields no bid, and a
            // later call can proceed once isInit is true.
            MintegralSdkManager.getInstance().initSDK(ctx, adPlatConfig.adIdVals, null);
            return null;
        }
        // The SDK buyer uid serves as the bid token.
        String buyerid = BidManager.getBuyerUid(ctx);
        log(" preLoadBid buyerid " + buyerid);

        BidRequest bidRequest = new BidRequest();
        // The platform id sent is a fixed value, and the configured platId travels separately as
        // the adz tag.
        bidRequest.setAppId(mAppid).setPlacementId(mUnitid).setPlatId(ValueUtils.intToString(15))
                .setAdzTag(ValueUtils.intToString(adPlatConfig.platId)).setInstl(1)
                .setToken(buyerid).setSdkVer("MAL_17.1.61").setzKey(adzConfig.adzCode).setAdzType(adzConfig.adzType);

        // The floor is sent unless the custom param is exactly "0"; a missing key gives null,
        // which is not "0", so the floor is included with the configured price in USD.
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
        // The base class handles the result first; without a stored bid result there are no notice
        // URLs to send.
        super.receiveBidResult(winResult, winPrice, dspName, loseReason);
        if(resultBidder == null){
            return;
        }
        notifyDisplayWinner(winResult, resultBidder.getNurl(), resultBidder.getLurl(), winPrice, dspName);
    }

    @Override
    public void requestTimeOut() {
        log(" requestTimeOut");
        // A timed-out request ends through finish rather than just being logged.
        finish();
    }

    private void log(String msg) {
        LogUtil.LogDByDebug(adPlatConfig.platId + "------Mintegral S2S Inters " + msg);
    }

    private NewInterstitialListener videoListener = new NewInterstitialListener() {

        @Override
        public void onResourceLoadSuccess(MBridgeIds ids) {
            log("onResourceLoadSuccess 请求成功" + ids);
            // A success callback counts only if the handler also reports its bid ready; otherwise
            // it is reported as a failure with code -999.
            if (mbBidNewInterstitialHandler != null && mbBidNewInterstitialHandler.isBidReady()) {
                // The handler's request id is recorded as the creative id.
                String creativeId = mbBidNewInterstitialHandler.getRequestId();
                log("creativeId:" + creativeId);
                setCreativeId(creativeId);
                notifyRequestAdSuccess();
            } else {
                notifyRequestAdFail(-999, "虽然返回成功，实际失败");
            }
        }

        @Override
        public void onResourceLoadFail(MBridgeIds ids, String errorMsg) {
            log("id: " + ids + "onResourceLoadFail 请求失败 errorCode :" + errorMsg);
            notifyRequestAdFail(-999, errorMsg);
        }

        @Override
        public void onAdShow(MBridgeIds ids) {
            log("id: " + ids + " onAdShow 展示广告");
            notifyShowAd();
        }

        @Override
        public void onAdClose(MBridgeIds ids, RewardInfo rewardInfo) {
            log(" onAdClose 广播广告 " + ids);
            notifyCloseAd();
        }

        @Override
        public void onShowFail(MBridgeIds ids, String errorMsg) {
            log("id: " + ids + " onShowFail 展示失败" + errorMsg);
            // A show failure reports the error and also closes the ad, so the caller sees the ad
            // end.
            notifyShowAdError(-999, errorMsg);
            notifyCloseAd();
        }

        @Override
        public void onVideoComplete(MBridgeIds ids) {
            // Video completion, end card, campaign load and reward-close events are only logged.
            log(" onVideoComplete 视频播放完成" + ids);
        }

        @Override
        public void onAdClicked(MBridgeIds ids) {
            log(" onAdClicked 点击广告" + ids);
            notifyClickAd();
        }

        @Override
        public void onEndcardShow(MBridgeIds ids) {
            log(" ==onEndcardShow==" + ids);
        }

        @Override
        public void onLoadCampaignSuccess(MBridgeIds ids) {
            log("onLoadCampaignSuccess:" + ids);
        }

        @Override
        public void onAdCloseWithNIReward(MBridgeIds ids, RewardInfo rewardInfo) {
            log(" ==onAdCloseWithNIReward==  MBridgeIds :" + ids);
        }
    };

    @Override
    public boolean startRequestAd() {
        log(" 广告开始");
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }

        ((Activity) ctx).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // A new handler replaces any earlier one, and the listener is attached before
                // loading so no callback is missed.
                mbBidNewInterstitialHandler = new MBBidNewInterstitialHandler(ctx, "", mUnitid);
                mbBidNewInterstitialHandler.setInterstitialVideoListener(videoListener);
                // With an empty payload the handler exists but nothing loads, so isLoaded stays
                // false.
                if (!TextUtils.isEmpty(mPayload) && mbBidNewInterstitialHandler != null) {
                    mbBidNewInterstitialHandler.loadFromBid(mPayload);
                }
            }
        });

        // Returns true as soon as the work is posted, before the load has run on the UI thread.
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
                // Readiness is checked again on the UI thread, since the handler can be replaced
                // or dropped between calls.
                if (mbBidNewInterstitialHandler != null && mbBidNewInterstitialHandler.isBidReady()) {
                    mbBidNewInterstitialHandler.showFromBid();
                }
            }
        });
    }

}
