/*
 * Wraps bid-based reward video loading for the ad network reached through MBBidRewardVideoHandler
 * and plugs it into the AdapterBase auction flow. The base class first calls preLoadBid to build a
 * server-side bid request, passes the auction reply back through onBidResult, and later reports
 * win or loss through receiveBidResult. startRequestAd then loads the ad from the stored bid
 * payload, and rewardVideoListener turns handler callbacks into the notify calls of the base
 * class. The handler is created, loaded and shown on the UI thread, and onFinishClearCache
 * detaches it.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import bid.BidRequest;
import bid.BidResult;
import com.common.common.utils.ValueUtils;
import com.jh.utils.LogUtil;
import com.mbridge.msdk.mbbid.out.BidManager;
import com.mbridge.msdk.out.MBBidRewardVideoHandler;
import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.RewardInfo;
import com.mbridge.msdk.out.RewardVideoListener;
import config.AdPlatConfig3;
import config.AdzConfig;
import core.AdRequestContext;

import java.util.Map;

public class MintegralS2SRewardVideo extends AdapterBase {

    public static final int ADPLAT_S2S_ID = 789;
    private String mAppid;
    private String mUnitid;
    private MBBidRewardVideoHandler mMTGRewardVideoHandler;
    /**
     * Last auction reply; stays null until onBidResult runs, and receiveBidResult skips the win or
     * loss report while it is null.
     */
    private BidResult resultBidder;

    /**
     * Bid payload from the auction; startRequestAd hands it to loadFromBid, so a load only starts
     * after onBidResult has filled it.
     */
    private String mPayload;

    /**
     * Context which should be Activity
     */
    public MintegralS2SRewardVideo(Context context, AdPlatConfig3 cfg, AdzConfig adzConfig, AdRequestContext adRequestContext) {
        super(context, cfg, adzConfig, adRequestContext);
    }


    private void log(String msg) {
        LogUtil.LogDByDebug(adPlatConfig.platId + "------Mintegral S2S Video " + msg);
    }

    @Override
    public boolean isLoaded() {
        // Needs both a handler and a ready bid, so it reads false before startRequestAd has run
        // and after onFinishClearCache.
        return null != mMTGRewardVideoHandler
                && mMTGRewardVideoHandler.isBidReady();
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onBidResult(BidResult result) {
        log(" onBidResult");
        resultBidder = result;
        // Stored before the price is reported, so the payload is already in place if the price
        // notification leads straight to a load.
        mPayload = resultBidder.getPayLoad();
        notifyBidPrice(resultBidder.getPrice());
        log(" onBidResult mPayload " + mPayload);
    }

    @Override
    protected BidRequest preLoadBid() {
        log(" preLoadBid");
        // adIdVals is a comma list with at least three entries: "a,x,u" gives app id "a" and unit
        // id "u", while the middle entry is not read here.
        String[] ids = adPlatConfig.adIdVals.split(",");
        if (ids.length < 3) {
            return null;
        }
        mAppid = ids[0];
        mUnitid = ids[2];

        if (TextUtils.isEmpty(mUnitid) || ctx == null
                || ((Activity) ctx).isFinishing()) {
            return null;
        }

        if (!MintegralSdkManager.getInstance().isInit()) {//没有初始化 先初始化
            // Starts initialization and gives up this round by returning null, so a later
            // preLoadBid call builds the request once isInit reports true.
            MintegralSdkManager.getInstance().initSDK(ctx, adPlatConfig.adIdVals, null);
            return null;
        }

        String token = BidManager.getBuyerUid(ctx);
        log(" preLoadBid buyerid " + token);
        BidRequest bidRequest = new BidRequest()
                .setAppId(mAppid)
                .setPlacementId(mUnitid)
                .setPlatId(ValueUtils.valueToString(15))
                .setAdzTag(ValueUtils.valueToString(adPlatConfig.platId))
                .setInstl(0)
                .setToken(token)
                .setSdkVer("MAL_17.1.61")
                .setzKey(adzConfig.adzCode)
                .setAdzType(adzConfig.adzType);

        // The floor goes into the request unless the custom parameter is exactly "0"; a missing
        // key yields null, which does not equal "0", so the floor is still sent.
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
        // The caller decides the outcome; the win and loss URLs from the reply are passed on
        // unchanged.
        notifyDisplayWinner(isWinBidder, resultBidder.getNurl(), resultBidder.getLurl(), secondPrice, lossTag);
    }

    @Override
    public void onFinishClearCache() {
        log(" onFinishClearCache");
        if (mMTGRewardVideoHandler != null) {
            // Unhooks the listener before dropping the handler, so callbacks still arriving from
            // the old handler no longer reach this adapter.
            mMTGRewardVideoHandler.setRewardVideoListener(null);
            mMTGRewardVideoHandler = null;
        }
    }

    @Override
    public void requestTimeOut() {
        log(" requestTimeOut");
        finish();
    }

    @Override
    public boolean startRequestAd() {
        log("广告开始");

        // ctx is cast to Activity here and below because runOnUiThread and isFinishing are
        // Activity methods.
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }

        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A fresh handler per request replaces any earlier one; it is built and loaded on
                // the UI thread and only loads when a payload is present.
                mMTGRewardVideoHandler = new MBBidRewardVideoHandler(ctx, "", mUnitid);
                mMTGRewardVideoHandler.setRewardVideoListener(rewardVideoListener);
                if (!TextUtils.isEmpty(mPayload) && mMTGRewardVideoHandler != null) {
                    mMTGRewardVideoHandler.loadFromBid(mPayload);
                }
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
                if (mMTGRewardVideoHandler != null && mMTGRewardVideoHandler.isBidReady()) {
                    mMTGRewardVideoHandler.showFromBid();
                }
            }
        });
    }

    RewardVideoListener rewardVideoListener = new RewardVideoListener() {
        @Override
        public void onAdShow(MBridgeIds ids) {
            log("onAdShow");
            notifyVideoStarted();
        }

        @Override
        public void onVideoLoadSuccess(MBridgeIds ids) {
            log("onVideoLoadSuccess:" + ids.getUnitId());//广告视频素材下载成功
            // Checks readiness again and sets the creative id before reporting success; if the bid
            // is not ready, the load is reported as failed with code -999 so that a new request
            // can follow.
            if (mMTGRewardVideoHandler != null && mMTGRewardVideoHandler.isBidReady()) {
                String creativeId = mMTGRewardVideoHandler.getRequestId();
                String creativeIdWithUnitId = mMTGRewardVideoHandler.getCreativeIdWithUnitId();
                log("creativeId:"+creativeId);
                log(" creativeIdWithUnitId:"+creativeIdWithUnitId);
                setCreativeId(creativeId);
                notifyRequestAdSuccess();
            }else {
                notifyRequestAdFail(-999,"虽然返回成功，实际失败，重新请求");
            }
        }

        @Override
        public void onLoadSuccess(MBridgeIds ids) {
            log("onLoadSuccess");
        }

        @Override
        public void onVideoLoadFail(MBridgeIds ids, String errorMsg) {
            log("onVideoLoadFail errorMsg = " + errorMsg);
            notifyRequestAdFail(-999, errorMsg);
        }

        @Override
        public void onAdClose(MBridgeIds ids, RewardInfo rewardInfo) {
            log("onAdClose");
            notifyCloseVideoAd();
        }

        @Override
        public void onVideoAdClicked(MBridgeIds ids) {
            log("onVideoAdClicked");
            notifyClickAd();
        }

        @Override
        public void onVideoComplete(MBridgeIds ids) {
            log("onVideoComplete");
            // Completion and reward are reported together, so the reward fires only when the video
            // plays through.
            notifyVideoCompleted();
            notifyVideoRewarded("");
        }

        @Override
        public void onEndcardShow(MBridgeIds ids) {
            log("onEndcardShow");
        }

        @Override
        public void onShowFail(MBridgeIds ids, String errorMsg) {
            log("onShowFail");
            notifyShowAdError(-999, errorMsg);
            // Reports a close right after the show error, so the caller ends the show flow just as
            // it would after a normal close.
            notifyCloseVideoAd();
        }
    };

}
