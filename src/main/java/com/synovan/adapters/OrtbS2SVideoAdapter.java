/*
 * Plays a VAST video ad obtained through a server-side OpenRTB bid. preLoadBid builds the bid
 * request with a floor, and onBidResult keeps the bid result, sets the load timeout and extracts
 * the VAST XML and the reported price. startRequestAd must come after that, since it builds the
 * player from the stored XML and forwards the player's load and display events. On display and on
 * the final bid outcome, the stored bid's notice URLs and price are passed to the base class.
 */
package com.synovan.adapters;

import android.content.Context;
import android.text.TextUtils;

import com.common.common.LauncherUtil;
import com.common.common.utils.ValueUtils;
import com.jh.utils.AdPriceUtil;
import com.jh.utils.LogUtil;
import d3.BidRequest;
import d3.BidResult;
import e3.BidFloorHelper;
import f3.AdPlatConfig;
import f3.AdzConfig;
import h3.AdPlatformConfig;
import ads.video.AdLoadListener2;
import ads.video.VastRewardVideo;
import ads.video.VideoAdListener;

import java.util.Map;

public class OrtbS2SVideoAdapter extends AdapterBase2 {
    private static final String TAG = "------Ortb S2S Inter Video ";
    public static final int ADPLAT_S2S_ID = 3;

    /**
     * Set in onBidResult; null until a bid result has arrived.
     */
    private String vastXml;
    private BidResult resultBidder = null;
    private VastRewardVideo mVastRewardVideo;

    public OrtbS2SVideoAdapter(Context context, AdPlatConfig adPlatConfig, AdzConfig adzConfig, AdPlatformConfig adPlatformConfig) {
        super(context, adPlatConfig, adzConfig,adPlatformConfig);
    }

    private void log(String msg){
        LogUtil.LogDByDebug( adPlatConfig.platId+TAG + msg);
    }

    @Override
    public boolean startRequestAd() {
        log(" 广告开始");

        // A new player is built on each request from the XML of the latest bid result.
        mVastRewardVideo = new VastRewardVideo(
                ctx,
                vastXml,
                adzConfig.adzType,
                adPlatConfig.platId
        );

        mVastRewardVideo.setVideoAdListener(new VideoAdListener() {

            @Override
            public void onDisplay() {
                log("onDisplay");
                notifyShowAd();
                receiveBidShow();
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onReward() {
            }


            @Override
            public void onClick() {
                log("click");
                notifyClickAd();
            }

            @Override
            public void onClose() {
                log( " onClose");
                notifyCloseAd();
            }

            @Override
            public void onShowError() {
                log("onShowError ");
                notifyShowAdError(-999, "");
            }
        });

        mVastRewardVideo.loadAd(new AdLoadListener2() {
            @Override
            public void onAdLoad() {
                log( " onAdLoad ");
                notifyRequestAdSuccess();

            }

            @Override
            public void onAdFail() {
                log("onAdFail ");
                notifyRequestAdFail(-999, "");
            }
        }, getReqOutTime());

        return true;
    }

    /**
     * Display is reported against the bid only when a bid result is held, passing its burl and
     * price.
     */
    private void receiveBidShow(){
        if(resultBidder != null ){
            notifyAdDisplay( resultBidder.getBurl(), resultBidder.getPrice() );
        }
    }

    @Override
    public void startShowAd() {
        log("startShowAd ");
        if(mVastRewardVideo!=null){
            mVastRewardVideo.show();
        }
    }

    @Override
    public boolean isLoaded() {
        return mVastRewardVideo != null && mVastRewardVideo.isReady();
    }

    @Override
    public void onFinishClearCache() {
        log( " onFinishClearCache ");
        if(mVastRewardVideo!= null){
            mVastRewardVideo.destroy();
        }
    }

    @Override
    public void requestTimeOut() {
    }

    @Override
    protected BidRequest preLoadBid() {
        log( " prLoadBid");
        // The request carries the platform type as the plat id and the platform id as the adzone
        // tag, fixed openRtb, material type and instl values, and the raw config id values.
        BidRequest bidRequest = new BidRequest()
                .setPlatId(adPlatConfig.platType + "")
                .setAdzTag(ValueUtils.getStringValue(adPlatConfig.platId))
                .setAdzType(adzConfig.adzType)
                .setzKey(adzConfig.adzCode)
                .setOpenRtb(1)
                .setMaterialType(3)
                .setInstl(1)
                .setIdVal(adPlatConfig.adIdVals);

        // Passes the zone's custom params and the configured ad price to BidFloorHelper, which
        // sets the floor on this request.
        BidFloorHelper.setBidFloor(adzConfig.customParams, bidRequest, getConfigAdPrice());


        return bidRequest;
    }

    @Override
    public void onBidResult(BidResult bidResult) {
        log( "onBidResult ");
        this.resultBidder = bidResult;
        // The load timeout comes from this online parameter, in seconds; it defaults to 45, stays
        // 45 if unparsable, and is raised to at least 10, so "5" gives 10000 ms and "30" gives
        // 30000 ms.
        String reqTime = LauncherUtil.getOnlineConfigParams("algorix_request_time");
        int time = 45;

        if (!TextUtils.isEmpty(reqTime)) {
            try {
                time = Integer.parseInt(reqTime);
            } catch (Exception e) {
                // keep the default request time
            }
        }
        setReqOutTime(Math.max(10, time)*1000);
        // Backslash-escaped quotes in the adm markup are turned back into plain quotes before the
        // player reads it.
        vastXml = this.resultBidder.getAdm();
        vastXml = vastXml.replace("\\\"", "\"");
        // The price reported for bidding is the bid price adjusted by the share percent.
        notifyBidPrice(AdPriceUtil.getInstance().getAdRealPrice(resultBidder.getPrice(), adPlatConfig.sharePercent));

    }

    @Override
    public void receiveBidResult(boolean isWin, double price, String errorReason, Map<String, Object> extInfos) {
        super.receiveBidResult(isWin, price, errorReason, extInfos);
        if (resultBidder == null) {
            return;
        }

        // Both branches pass the same URLs and adjusted price; only the win flag differs.
        if(isWin) {
            notifyDisplayWinner(isWin, resultBidder.getNurl(),resultBidder.getLurl(),
                    AdPriceUtil.getInstance().getReceiveBidPrice(
                            resultBidder.getPrice(), adPlatConfig.sharePercent),errorReason);
        }else{
            notifyDisplayWinner(false, resultBidder.getNurl(),resultBidder.getLurl(),
                    AdPriceUtil.getInstance().getReceiveBidPrice(
                            resultBidder.getPrice(), adPlatConfig.sharePercent),errorReason);
        }
    }

}
