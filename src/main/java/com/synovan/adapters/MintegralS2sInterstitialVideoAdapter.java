/*
 * Runs one server-side-bid interstitial video through the Mintegral SDK, from the bid request to
 * showing the ad. preLoadBid builds the bid request and uses the buyer UID as the token.
 * onBidResult keeps the returned payload and reports the price. receiveBidResult passes the
 * outcome on with the win and loss URLs. startRequestAd then creates the handler and loads the ad
 * from the payload. The shared listener maps SDK callbacks onto the base notifications, and
 * startShowAd and the listener share a flag that decides whether closing the ad counts as
 * completion and reward.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.common.common.utils.ValueUtils;
import com.jh.utils.LogUtil;
import com.mbridge.msdk.mbbid.out.BidManager;
import com.mbridge.msdk.newinterstitial.out.MBBidInterstitialVideoHandler;
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener;
import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.RewardInfo;

import bidding.BidRequest;
import bidding.BidResult;
import config.AdPlatConfig3;
import config.AdzConfig;
import request.AdRequestContext;

import java.util.Map;

public class MintegralS2sInterstitialVideoAdapter extends AdapterBase {
    public static final int ADPLAT_S2S_ID = 240;
    private String mAppid, mUnitid, mPayload;
    /**
     * Last bid result, null until onBidResult runs; receiveBidResult does nothing beyond the base
     * call while it is null.
     */
    private BidResult resultBidder;

    private MBBidInterstitialVideoHandler mbBidInterstitialVideoHandler;
    /**
     * Set true by onAdShow and cleared before each show and on show failure, so completion and
     * reward are reported at close only when the ad actually appeared; volatile because it is
     * written from the UI-thread show runnable and read in SDK callbacks.
     */
    private volatile boolean canReportVideoComplete = false;

    @Override
    public boolean isLoaded() {
        // False until startRequestAd has created the handler, and false again after
        // onFinishClearCache drops it.
        return (mbBidInterstitialVideoHandler != null && mbBidInterstitialVideoHandler.isBidReady());
    }

    @Override
    public void onBidResult(BidResult bidResult) {
        log(" onBidResult");
        this.resultBidder = bidResult;
        // Kept for startRequestAd, which starts a load only when this payload is non-empty.
        mPayload = resultBidder.getPayLoad();
        notifyBidPrice(this.resultBidder.getPrice());
        log(" onBidResult mPayload " + mPayload);
    }

    @Override
    public void onFinishClearCache() {
        log(" onFinishClearCache");

        if (interstitialListener != null) {
            interstitialListener = null;
        }
        if (mbBidInterstitialVideoHandler != null) {
            mbBidInterstitialVideoHandler = null;
        }

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    public MintegralS2sInterstitialVideoAdapter(Context context, AdPlatConfig3 cfg, AdzConfig adz, AdRequestContext requestContext) {
        super(context, cfg, adz, requestContext);

    }

    /**
     * 在这里向Bidder请求竞价
     */
    @Override
    protected BidRequest preLoadBid() {
        log(" preLoadBid");
        String idVals = adPlatConfig.adIdVals;
        // The config needs at least three comma-separated entries: for "a,b,c" the app id is "a"
        // and the unit id is "c", and the middle entry is not read here.
        String[] vals = idVals.split(",");
        if (vals.length < 3) {
            return null;
        }
        mAppid = vals[0];
        mUnitid = vals[2];
        // ctx is cast to Activity here and in the other methods, so it must be an Activity.
        if (TextUtils.isEmpty(mUnitid) || ctx == null || ((Activity) ctx).isFinishing()) {
            return null;
        }
        // An uninitialised SDK is started here and this round yields no bid request; a later call
        // bids once isInit reports true.
        if (!MintegralSdkManager.getInstance().isInit()) {
            MintegralSdkManager.getInstance().initSDK(ctx, adPlatConfig.adIdVals, null);
            return null;
        }
        String buyerUid = BidManager.getBuyerUid(ctx);
        log(" preLoadBid buyerid " + buyerUid);
        BidRequest bidRequest = new BidRequest().setAppId(mAppid)
                .setPlacementId(mUnitid)
                .setPlatId(ValueUtils.fromInt(15))
                .setAdzTag(ValueUtils.fromInt(adPlatConfig.platId))
                .setInstl(1)
                .setToken(buyerUid)
                .setSdkVer("MAL_17.1.61")
                .setzKey(adzConfig.adzCode)
                .setAdzType(adzConfig.adzType);

        // The floor price is sent unless the custom param is exactly "0"; a missing key gives
        // null, which is not equal to "0", so the floor is sent then too.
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
        // Without a stored bid result there are no win or loss URLs to report.
        if (resultBidder == null) {
            return;
        }
        notifyDisplayWinner(isWinBid, resultBidder.getNurl(), resultBidder.getLurl(), price, flag);
    }

    private void log(String message) {
        LogUtil.LogDByDebug(adPlatConfig.platId + "------Mintegral S2S Inters To Video " + message);
    }

    @Override
    public void requestTimeOut() {
        log(" requestTimeOut");
        finish();
    }

    @Override
    public boolean startRequestAd() {
        log(" 广告开始");
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                mbBidInterstitialVideoHandler = new MBBidInterstitialVideoHandler(ctx, "", mUnitid);
                mbBidInterstitialVideoHandler.setInterstitialVideoListener(interstitialListener);
                // With an empty payload the handler is created but no load starts, so this request
                // produces no load callback.
                if (!TextUtils.isEmpty(mPayload) && mbBidInterstitialVideoHandler != null) {
                    mbBidInterstitialVideoHandler.loadFromBid(mPayload);
                }

            }
        });
        return true;
    }


    @Override
    public void startShowAd() {
        log(" startShowAd");
        if (ctx != null && !((Activity) ctx).isFinishing()) {
            ((Activity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Reset before showing so that a close without a preceding onAdShow gives no
                    // completion or reward.
                    canReportVideoComplete = false;
                    if (mbBidInterstitialVideoHandler != null && mbBidInterstitialVideoHandler.isBidReady()) {
                        mbBidInterstitialVideoHandler.showFromBid();
                    }
                }
            });
        }
    }

    private NewInterstitialListener interstitialListener = new NewInterstitialListener() {
        @Override
        public void onResourceLoadSuccess(MBridgeIds mBridgeIds) {
            log("onResourceLoadSuccess 请求成功" + mBridgeIds);
            // A load success is trusted only if the handler also reports the bid ready; otherwise
            // it is turned into a failure with code -999.
            if (mbBidInterstitialVideoHandler == null || !mbBidInterstitialVideoHandler.isBidReady()) {
                notifyRequestAdFail(-999, "虽然返回成功，实际失败");
                return;
            }
            // The SDK request id serves as the creative id.
            String requestId = mbBidInterstitialVideoHandler.getRequestId();
            log("creativeId:" + requestId);
            setCreativeId(requestId);
            notifyRequestAdSuccess();
        }

        @Override
        public void onResourceLoadFail(MBridgeIds mBridgeIds, String errorMsg) {
            log("id: " + mBridgeIds + "onResourceLoadFail 请求失败 errorCode :" + errorMsg);
            notifyRequestAdFail(-999, errorMsg);
        }

        @Override
        public void onAdShow(MBridgeIds mBridgeIds) {
            log("id: " + mBridgeIds + " onAdShow 展示广告");
            canReportVideoComplete = true;
            notifyVideoStarted();

        }

        @Override
        public void onAdClose(MBridgeIds mBridgeIds, RewardInfo rewardInfo) {
            log(" onAdClose 广播广告 " + mBridgeIds);
            // Completion and reward are reported together, only for a show that fired onAdShow,
            // and the close notice follows in every case.
            if (canReportVideoComplete) {
                notifyVideoCompleted();
                notifyVideoRewarded("");
            }
            // 视频关闭回调
            notifyCloseVideoAd();
        }

        @Override
        public void onAdCloseWithNIReward(MBridgeIds mBridgeIds, RewardInfo rewardInfo) {
            log(" ==onAdCloseWithNIReward==  MBridgeIds :" + mBridgeIds);
        }

        @Override
        public void onShowFail(MBridgeIds mBridgeIds, String errorMsg) {
            log("id: " + mBridgeIds + " onShowFail 展示失败" + errorMsg);
            // Cleared so a close that follows a failed show does not grant a reward.
            canReportVideoComplete = false;
            notifyShowAdError(-999, errorMsg);
        }

        @Override
        public void onVideoComplete(MBridgeIds mBridgeIds) {
            // Only logged; completion is reported at close, gated by canReportVideoComplete.
            log(" onVideoComplete" + mBridgeIds);
        }

        @Override
        public void onEndcardShow(MBridgeIds mBridgeIds) {
            log(" ==onEndcardShow==" + mBridgeIds);
        }

        @Override
        public void onAdClicked(MBridgeIds mBridgeIds) {
            // 点击回调
            log(" onAdClicked 点击广告" + mBridgeIds);
            notifyClickAd();
        }

        @Override
        public void onLoadCampaignSuccess(MBridgeIds mBridgeIds) {
            log("onLoadCampaignSuccess:" + mBridgeIds);
        }
    };

}
