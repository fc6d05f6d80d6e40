/*
 * Runs a Mintegral rewarded video as a pre-loaded client-side bid. preLoadBid runs first: it takes
 * the unit id from the config, starts SDK initialisation if needed, and starts a bid whose success
 * stores the bid response and reports its price. startRequestAd then builds the bid handler on the
 * UI thread and loads from the stored bid token. rewardVideoListener turns SDK events into base
 * class notifications. receiveBidResult sends the win or loss notice through the same stored
 * response.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.jh.utils.LogUtil;
import com.mbridge.msdk.mbbid.out.BidListennning;
import com.mbridge.msdk.mbbid.out.BidLossCode;
import com.mbridge.msdk.mbbid.out.BidManager;
import com.mbridge.msdk.mbbid.out.BidResponsed;
import com.mbridge.msdk.out.MBBidRewardVideoHandler;
import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.RewardInfo;
import com.mbridge.msdk.out.RewardVideoListener;

import java.util.Map;

import d3.BidRequest;
import f3.AdPlatConfig3;
import f3.AdzConfig;
import h3.AdRequestContext;

/**
 * 激励视频广告
 */
public class MintegralRewardVideoAdapter extends AdapterBase {
    private MBBidRewardVideoHandler mMTGRewardVideoHandler = null;
    public static final int ADPLAT_C2S_ID = 326 ;
    /**
     * Set by preLoadBid from the third config value and read when the handler is created, so
     * preLoadBid must have run first.
     */
    String unitId ;
    /**
     * Bid response from the latest successful bid; its token drives loading and it carries the win
     * and loss notices.
     */
    private BidResponsed responsed;

    public MintegralRewardVideoAdapter(Context context, AdPlatConfig3 cfg, AdzConfig adzConfig, AdRequestContext adRequestContext) {
        super(context,cfg, adzConfig,adRequestContext);
    }

    private void log(String msg){
        LogUtil.LogDByDebug( adPlatConfig.platId+"------Mintegral C2S Video "  + msg);
    }

    @Override
    protected boolean isPreLoadBid() {
        return true;
    }

    @Override
    public boolean startRequestAd() {
        log("广告开始");

        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The handler is created once and reused across requests until onFinishClearCache
                // clears it; no load starts without a stored bid response.
                if (mMTGRewardVideoHandler == null) {
                    mMTGRewardVideoHandler = new MBBidRewardVideoHandler(ctx, "", unitId);// 激励视频广告类
                    mMTGRewardVideoHandler.setRewardVideoListener(rewardVideoListener);
                }

                if (responsed != null && mMTGRewardVideoHandler != null) {
                    mMTGRewardVideoHandler.loadFromBid(responsed.getBidToken()); // 加载广告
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

                if (mMTGRewardVideoHandler != null && mMTGRewardVideoHandler.isBidReady()) { // 校验资源是否有效
                    mMTGRewardVideoHandler.showFromBid();
                }
            }
        });
    }

    @Override
    public boolean isLoaded() {
        return mMTGRewardVideoHandler != null && mMTGRewardVideoHandler.isBidReady();
    }

    @Override
    public void onFinishClearCache() {
        log(" onFinishClearCache");
        if(mMTGRewardVideoHandler != null){
            mMTGRewardVideoHandler.setRewardVideoListener(null);
            mMTGRewardVideoHandler = null;
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void requestTimeOut() {
        log( " requestTimeOut");
        finish();
    }

    RewardVideoListener rewardVideoListener = new RewardVideoListener() {

        @Override
        public void onVideoLoadSuccess(MBridgeIds ids) {
            log("onVideoLoadSuccess:" + ids.getUnitId());
            // The load callback alone is not trusted: success is reported only when the handler
            // says the bid is ready, otherwise the request fails so it can be made again.
            if (mMTGRewardVideoHandler != null && mMTGRewardVideoHandler.isBidReady()) {

                String requestId = mMTGRewardVideoHandler.getRequestId();
                log("creativeId:" + requestId);
                setCreativeId(requestId);
                notifyRequestAdSuccess();
            }
            else {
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
            notifyRequestAdFail(-999,errorMsg);
        }

        @Override
        public void onAdShow(MBridgeIds ids) {
            log("onAdShow");

            notifyVideoStarted();

        }

        @Override
        public void onAdClose(MBridgeIds ids, RewardInfo rewardinfo) {
            log("onAdClose");
            notifyCloseVideoAd();
        }

        @Override
        public void onShowFail(MBridgeIds ids, String errorMsg) {
            log("onShowFail");
            notifyShowAdError(-999, errorMsg);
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

            notifyVideoCompleted();
            notifyVideoRewarded("");
        }

        @Override
        public void onEndcardShow(MBridgeIds ids) {
            log( "onEndcardShow");
        }

    };

    @Override
    public void receiveBidResult(boolean win, double price, String firstPrice, Map<String, Object> extInfo) {
        super.receiveBidResult(win, price, firstPrice, extInfo);
        //竞价结果回传
        if (responsed == null) {
            return;
        }
        if (win) {
            responsed.sendWinNotice(ctx);
        } else {
            responsed.sendLossNotice(ctx, BidLossCode.bidPriceNotHighest());
        }
    }

    @Override
    protected BidRequest preLoadBid() {
        log(" preLoadBid");
        String[] split = adPlatConfig.adIdVals.split(",");
        // Needs at least three comma-separated config values; for "a,b,u1" the unit id is "u1". A
        // missing or empty unit id, or a finishing activity, skips the bid.
        if (split.length < 3){
            return null;
        }
        unitId = split[2];
        if (TextUtils.isEmpty(unitId) || ctx == null || ((Activity)ctx).isFinishing()){
            return null;
        }

        // On first use this only starts SDK initialisation and returns null, so no bid happens
        // until a later call finds the SDK ready.
        if (!MintegralInitManager.getInstance().isInit()){
            MintegralInitManager.getInstance().initSDK(ctx,adPlatConfig.adIdVals,null);
            return null;
        }

        BidManager bidManager = new BidManager("", unitId);
        bidManager.setBidListener(new BidListennning() {
            @Override
            public void onFailed(String msg) {
                log( "onFailed msg " + msg);
                notifyBidPrice(0);
            }

            @Override
            public void onSuccessed(BidResponsed bidResponsed) {
                log("onSuccessed bidResponsed " + bidResponsed);

                // A bid without a token or price reports 0; otherwise the price string is divided
                // by 1000, e.g. "1500" gives 1.5, and the response is kept for loading.
                if (bidResponsed == null || TextUtils.isEmpty(bidResponsed.getBidToken()) || TextUtils.isEmpty(bidResponsed.getPrice())) {
                    notifyBidPrice(0);
                } else {
                    double price = Double.parseDouble(bidResponsed.getPrice())/1000.0;
                    responsed = bidResponsed;
                    notifyBidPrice(price);
                }
            }
        });
        bidManager.bid();

        // The price is reported later through notifyBidPrice from the listener, not through this
        // return value.
        return new BidRequest();
    }

}
