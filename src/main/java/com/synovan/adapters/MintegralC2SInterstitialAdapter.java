/*
 * Connects a Mintegral interstitial placement to a client-side bid. preLoadBid reads the placement
 * from the config string and starts a BidManager bid. On success it keeps the BidResponsed and
 * reports its price divided by 1000. receiveBidResult sends a win or loss notice on that kept
 * response. startRequestAd builds the interstitial handler on the UI thread and loads it from the
 * kept bid token, and videoListener forwards load, show, click and close events to the base-class
 * notify methods. placementId and responsed are assigned only in preLoadBid, so startRequestAd
 * relies on it having run first.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.mbridge.msdk.mbbid.out.BidListennning;
import com.mbridge.msdk.mbbid.out.BidLossCode;
import com.mbridge.msdk.mbbid.out.BidManager;
import com.mbridge.msdk.mbbid.out.BidResponsed;
import com.mbridge.msdk.newinterstitial.out.MBBidNewInterstitialHandler;
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener;
import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.RewardInfo;

import com.jh.utils.LogUtil;

import java.util.Map;

public class MintegralC2SInterstitialAdapter extends BaseInterstitialAdapter {

    /**
     * Created fresh in each startRequestAd and set back to null by onFinishClearCache; isLoaded
     * and startShowAd both test it for null and isBidReady before use.
     */
    private MBBidNewInterstitialHandler mbBidInterstitialVideoHandler;//C2S
    String placementId;
    public static final int ADPLAT_C2S_ID = 326;//平台id

    /**
     * Response from the latest successful bid. It is reset to null before each bid, so a failed
     * bid leaves no old token for receiveBidResult or startRequestAd to use.
     */
    private BidResponsed responsed;

    public MintegralC2SInterstitialAdapter(Context context, adconfig.AdPlatConfig adPlatConfig, adconfig.AdzConfig adzConfig, adplatform.AdPlatformConfig adPlatformConfig) {
        super(context, adPlatConfig, adzConfig, adPlatformConfig);
    }

    //是否缓存过
    @Override
    public boolean isLoaded() {
        return null != mbBidInterstitialVideoHandler && mbBidInterstitialVideoHandler.isBidReady();
    }

    @Override
    //请求超时
    public void requestTimeOut() {
        log(" requestTimeOut");
        // A timeout only logs and hands over to the base class finish().
        finish();
    }

    @Override
    protected boolean isPreLoadBid() {
        return true;
    }

    //缓存竞价结果
    @Override
    protected bidding.BidRequest preLoadBid() {

        log(" preLoadBid");
        // The config needs at least three comma-separated fields, and only the third is used here.
        // For example, "a,b,123" gives placementId "123", while "a,b" returns null and no bid is
        // made.
        String[] adIdVals = adPlatConfig.adIdVals.split(",");
        if (adIdVals.length < 3) {
            return null;
        }

        placementId = adIdVals[2];

        if (TextUtils.isEmpty(placementId)) {
            return null;
        }

        // ctx is cast to Activity, so it is expected to be one; a finishing activity skips the
        // bid.
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return null;
        }

        // When the SDK is not yet initialized, this call only starts initialization with the full
        // config string and returns null, so a bid can happen only on a later call.
        if (!MintegralInitManager.getInstance().isInit()) {
            MintegralInitManager.getInstance().initSDK(ctx, adPlatConfig.adIdVals, null);
            return null;
        }

        responsed = null;
        BidManager bidManager = new BidManager("", placementId);

        bidManager.setBidListener(new BidListennning() {
            @Override
            public void onFailed(String msg) {
                log("onFailed msg " + msg);
                // A failed bid is reported as price 0 so the bid round still gets an answer.
                notifyBidPrice(0);
            }
            @Override
            public void onSuccessed(BidResponsed bidResponsed) {
                log("onSuccessed bidResponsed " + bidResponsed);
                // responsed is kept only when both the token and the price are non-empty;
                // otherwise the price reported is 0.
                if (bidResponsed != null && !TextUtils.isEmpty(bidResponsed.getBidToken())
                        && !TextUtils.isEmpty(bidResponsed.getPrice())) {
                    String price = bidResponsed.getPrice();
                    // The bid price string is divided by 1000 before reporting; for example,
                    // "2500" becomes 2.5.
                    double bPrice = Double.parseDouble(price) / 1000;
                    responsed = bidResponsed;
                    notifyBidPrice(bPrice);
                } else {
                    notifyBidPrice(0);
                }
            }
        });
        bidManager.bid();

        // An empty request is returned at once, and the real price arrives later through
        // notifyBidPrice from the listener.
        return new bidding.BidRequest();
    }

    /**
     C2S广告竞价结果回传
     */
    @Override
    public void receiveBidResult(boolean isWin, double winnerPrice, String winnerInfo, Map<String, Object> extraInfo) {
        // The base class is told first; a notice goes out only if a successful bid response was
        // kept.
        super.receiveBidResult(isWin, winnerPrice, winnerInfo, extraInfo);

        if (responsed == null){
            return;
        }

        if (isWin) {
            //客户端竞价胜出
            responsed.sendWinNotice(ctx);
        }else {
            //客户端竞价失败
            BidLossCode bidLossCode = BidLossCode.bidPriceNotHighest();
            // Every loss is reported with the not-highest-price code, whatever winnerPrice or
            // winnerInfo hold.
            responsed.sendLossNotice(ctx, bidLossCode);
        }
    }

    @Override
    //广告开始 开始请求广告时调用
    public boolean startRequestAd() {
        log(" 广告开始");

        if (null == ctx || ((Activity) ctx).isFinishing()) {
            return false;
        }

        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The listener is attached before loading so that load callbacks reach
                // videoListener. Without a kept response, the handler is created but no load is
                // started.
                mbBidInterstitialVideoHandler = new MBBidNewInterstitialHandler(ctx, "", placementId);//C2S

                mbBidInterstitialVideoHandler.setInterstitialVideoListener(videoListener);

                if (responsed != null) {
                    mbBidInterstitialVideoHandler.loadFromBid(responsed.getBidToken());
                }
            }
        });

        // Returns true as soon as the UI task is posted; the load result arrives later through
        // videoListener.
        return true;
    }

    //广告显示
    @Override
    public void startShowAd() {
        log(" startShowAd");
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If the handler is missing or not ready, the show request is dropped with no
                // callback.
                if (mbBidInterstitialVideoHandler != null && mbBidInterstitialVideoHandler.isBidReady()) {
                    mbBidInterstitialVideoHandler.showFromBid();
                }
            }
        });
    }

    //清理对应竞价平台的缓存
    @Override
    public void onFinishClearCache() {
        log(" onFinishClearCache");
        if (mbBidInterstitialVideoHandler != null) {
            // Only the reference is dropped; the handler itself is not torn down here.
            mbBidInterstitialVideoHandler = null;
        }
    }

    //插屏的监听
    private NewInterstitialListener videoListener = new NewInterstitialListener() {
        @Override
        /**
         * 返回整个请求的结果
         * @param ids
         */
        public void onResourceLoadSuccess(MBridgeIds ids) {
            log("onResourceLoadSuccess 请求成功" + ids);

            // A success callback counts only if the handler also reports isBidReady; otherwise it
            // is turned into a -999 failure.
            if (null != mbBidInterstitialVideoHandler && mbBidInterstitialVideoHandler.isBidReady()) {
                // The handler's request id is recorded as the creative id.
                String creativeId = mbBidInterstitialVideoHandler.getRequestId();
                log("creativeId:" + creativeId);
                setCreativeId(creativeId);
                notifyRequestAdSuccess();
            } else {
                notifyRequestAdFail(-999, "虽然返回成功，实际失败");
            }

        }

        @Override
        /**
         * 返回整个请求的结果
         * @param ids
         * @param mssage
         */
        public void onResourceLoadFail(MBridgeIds ids, String mssage) {
            log("id: " + ids + "onResourceLoadFail 请求失败 errorCode :" + mssage);
            notifyRequestAdFail(-999, mssage);
        }

        @Override
        public void onLoadCampaignSuccess(MBridgeIds ids) {
            log("onLoadCampaignSuccess:" + ids);
        }

        @Override
        /**
         * 视频广告播放结束
         */
        public void onVideoComplete(MBridgeIds ids) {
            log(" onVideoComplete 视频播放完成" + ids);
        }

        @Override
        /**
         * 广告展示时发生错误，展示失败
         */
        public void onShowFail(MBridgeIds ids, String mssage) {
            log("id: " + ids + " onShowFail 展示失败" + mssage);
            // A show failure is followed by a close, so the caller also sees the ad as ended.
            notifyShowAdError(-999, mssage);
            notifyCloseAd();
        }

        @Override
        /**
         * 广告成功展示
         * @param ids
         */
        public void onAdShow(MBridgeIds ids) {
            log("id: " + ids + " onAdShow 展示广告");
            notifyShowAd();

        }

        @Override
        public void onEndcardShow(MBridgeIds ids) {
            log(" ==onEndcardShow==" + ids);
        }

        @Override
        /**
         * 广告被关闭
         */
        public void onAdClose(MBridgeIds ids, RewardInfo rewardInfo) {
            log(" onAdClose 广播广告 " + ids);
            notifyCloseAd();
        }


        @Override
        /**
         * 广告被点击
         */
        public void onAdClicked(MBridgeIds ids) {
            log(" onAdClicked 点击广告" + ids);
            notifyClickAd();
        }


        @Override
        /**
         * 插屏视频广告激励结果回调
         */
        public void onAdCloseWithNIReward(MBridgeIds ids, RewardInfo rewardInfo) {
            log(" ==onAdCloseWithNIReward==  MBridgeIds :" + ids);
        }

    };

    //log 简易统一管理
    private void log(String msg) {
        // The tag starts with platId so logs from different placements can be told apart.
        String tag = adPlatConfig.platId + "------Mintegral C2S Inters ";
        LogUtil.LogDByDebug(tag + msg);
    }


}
