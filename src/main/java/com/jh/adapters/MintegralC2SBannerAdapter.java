/*
 * Runs client-side bidding for a Mintegral banner. preLoadBid takes the unit id from the config
 * string and starts an asynchronous bid sized to the screen width by 56dp. The bid result reaches
 * the base adapter through notifyBidPrice, and a usable response is kept in a field.
 * receiveBidResult later sends a win or loss notice on that stored response. startRequestAd builds
 * the MBBannerView on the UI thread and loads it from the stored bid token, mapping SDK callbacks
 * to the base notify methods, and startShowAd attaches the view. A banner therefore loads only
 * after a preLoadBid whose bid succeeded.
 */
package com.jh.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.common.common.UserAppHelper;
import com.common.common.utils.DensityUtils;
import com.jh.utils.LogUtil;
import com.mbridge.msdk.mbbid.out.BannerBidRequestParams;
import com.mbridge.msdk.mbbid.out.BidListennning;
import com.mbridge.msdk.mbbid.out.BidLossCode;
import com.mbridge.msdk.mbbid.out.BidManager;
import com.mbridge.msdk.mbbid.out.BidResponsed;
import com.mbridge.msdk.out.BannerAdListener;
import com.mbridge.msdk.out.BannerSize;
import com.mbridge.msdk.out.MBBannerView;
import com.mbridge.msdk.out.MBridgeIds;

import java.util.Map;

import bid.BidRequest;
import config.AdPlatConfig2;
import config.AdzConfig;
import listener.AdCallback;

public class MintegralC2SBannerAdapter extends BaseBannerAdapter {

    public final static int ADPLAT_C2S_ID = 326;//c2s

    /**
     * Created on the UI thread in startRequestAd, attached in startShowAd and released in
     * onFinishClearCache.
     */
    private MBBannerView mMBBannerView;
    /**
     * Holds the last usable bid response: set in onSuccessed, cleared in onFailed. Its token
     * drives loadFromBid, and it receives the win or loss notice.
     */
    private BidResponsed responsed;

    /**
     * Written only by preLoadBid. startRequestAd initializes the banner with this field, not with
     * its own local variable of the same name.
     */
    String unitId;

    public MintegralC2SBannerAdapter(ViewGroup viewGroup, Context ctx, AdPlatConfig2 platConfig,
                                     AdzConfig adzConfig, AdCallback callback) {
        super(viewGroup, ctx, platConfig, adzConfig, callback);

    }

    private void log(String msg) {
        String tag = adPlatConfig.platId + "------Mintegral C2S Banner ";
        LogUtil.LogDByDebug(tag + msg);
    }

    @Override
    public void onFinishClearCache() {
        log(" onFinishClearCache");
 
        // ctx is cast to Activity here and in the other methods, and release runs on the UI
        // thread.
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }

        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mMBBannerView != null) {
                    mMBBannerView.release();
                }
            }
        });

    }

    @Override
    public void onPause() {
        if (mMBBannerView != null) {
            mMBBannerView.onPause();
        }
    }

    @Override
    public void onResume() {
        if (mMBBannerView != null) {
            mMBBannerView.onResume();
        }
    }

    @Override
    protected boolean isPreLoadBid() {
        return true;
    }

    @Override
    protected BidRequest preLoadBid() {
        log(" preLoadBid");
        // adIdVals is read as "appId,appKey,unitId", so "a,b,u1" yields unitId "u1". With fewer
        // than three parts, no bid is made this round.
        String[] adstr = adPlatConfig.adIdVals.split(",");
        if (adstr.length >= 3) {
            unitId = adstr[2];
        } else {
            return null;
        }

        if (TextUtils.isEmpty(unitId)) {
            return null;
        }

        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return null;
        }
        // If the SDK is not initialized yet, this call only starts init and returns null. A later
        // preLoadBid performs the actual bid.
        if (!MintegralInitManager.getInstance().isInit()) {
            MintegralInitManager.getInstance().initSDK(ctx, adPlatConfig.adIdVals, null);
            return null;
        }

        // The bid size (full screen width by 56dp) matches the portrait banner size used in
        // startRequestAd.
        BidManager mBidManager = new BidManager(new BannerBidRequestParams("", unitId, DensityUtils.getScreenWidth(ctx), DensityUtils.dip2px(ctx, 56f)));
        mBidManager.setBidListener(new BidListennning() {
            @Override
            public void onFailed(String msg) {
                log("onFailed msg " + msg);
                responsed = null;
                // A price of 0 reports that there is no usable bid.
                notifyBidPrice(0d);
            }

            @Override
            public void onSuccessed(BidResponsed bidResponsed) {
                log("onSuccessed bidResponsed " + bidResponsed);
                // A response with no token or no price is treated like a failure, but it does not
                // clear a previously stored response.
                if (bidResponsed != null && !TextUtils.isEmpty(bidResponsed.getBidToken()) && !TextUtils.isEmpty(bidResponsed.getPrice())) {
                    // The price string is divided by 1000, so "2500" is reported as 2.5.
                    double price = Double.parseDouble(bidResponsed.getPrice()) / 1000d;
                    responsed = bidResponsed;
                    notifyBidPrice(price);
                } else {
                    notifyBidPrice(0d);
                }
            }


        });
        mBidManager.bid();

        // An empty request only tells the caller that a bid has started. The price comes later
        // from the listener above.
        return new BidRequest();
    }

    @Override
    public void receiveBidResult(boolean isWinnner, double cpmPrice, String userIdHash, Map<String, Object> auctionInfo) {
        super.receiveBidResult(isWinnner, cpmPrice, userIdHash, auctionInfo);
        // Without a stored response (failed or unusable bid), there is nothing to notify.
        if (responsed == null) {
            return;
        }
        if (isWinnner) {
            responsed.sendWinNotice(ctx);
        } else {
            // Every loss is reported with the price-not-highest code.
            responsed.sendLossNotice(ctx, BidLossCode.bidPriceNotHighest());
        }

    }

    @Override
    public boolean startRequestAd() {
        log(" 广告开始");
        String appId = "";
        String appKey = "";
        // This local shadows the field. It is used only for the log line and the emptiness check
        // below.
        String unitId = "";
        String[] adstr = adPlatConfig.adIdVals.split(",");
        if (adstr.length >= 3) {
            appId = adstr[0];
            appKey = adstr[1];
            unitId = adstr[2];
        } else {
            return false;
        }

        log(" unitid: " + unitId);
        // appKey is parsed but not checked.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(unitId)) {
            return false;
        }

        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }

        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int sw = DensityUtils.getScreenWidth(UserAppHelper.getApplication());
                int sh = DensityUtils.getScreenHeight(UserAppHelper.getApplication());

                mMBBannerView = new MBBannerView(ctx);

                // In landscape (width greater than height), a fixed 320x50 standard size is used.
                // In portrait, the size is screen width by 56dp.
                if (sw > sh)
                    mMBBannerView.init(new BannerSize(BannerSize.STANDARD_TYPE, 320, 50), "", MintegralC2SBannerAdapter.this.unitId);
                else
                    mMBBannerView.init(new BannerSize(BannerSize.DEV_SET_TYPE, DensityUtils.getScreenWidth(ctx), DensityUtils.dip2px(ctx, 56f)), "", MintegralC2SBannerAdapter.this.unitId);
                mMBBannerView.setAllowShowCloseBtn(false);

                mMBBannerView.setRefreshTime(0);
                mMBBannerView.setBannerAdListener(new BannerAdListener() {
                    @Override
                    public void onLoadSuccessed(MBridgeIds ids) {
                        log("onLoadSuccessed");
                        notifyRequestAdSuccess();
                        // The SDK request id is recorded as the creative id.
                        String requestId = mMBBannerView.getRequestId();
                        log("creativeId:" + requestId);
                        setCreativeId(requestId);
                    }

                    @Override
                    public void onLoadFailed(MBridgeIds ids, String msg) {
                        log("onLoadFailed: " + msg);
                        notifyRequestAdFail(-999, msg);
                    }

                    @Override
                    public void onLogImpression(MBridgeIds ids) {
                        log("onLogImpression");
                        notifyShowAd();
                    }

                    @Override
                    public void onClick(MBridgeIds ids) {
                        log("banner Clicked");
                        notifyClickAd();
                    }

                    @Override
                    public void onLeaveApp(MBridgeIds ids) {
                        log("banner onLeaveApp");
                    }

                    @Override
                    public void showFullScreen(MBridgeIds ids) {
                        log("banner showFullScreen");
                    }

                    @Override
                    public void closeFullScreen(MBridgeIds ids) {
                        log("banner closeFullScreen");
                    }

                    @Override
                    public void onCloseBanner(MBridgeIds ids) {
                        log(" onCloseBanner");
                        notifyCloseAd();
                    }
                });
                // The banner loads only from a stored bid token. Without one, the view is created
                // but nothing is loaded and no load callback follows.
                if (mMBBannerView != null && responsed != null) {
                    mMBBannerView.loadFromBid(responsed.getBidToken());
                }
            }
        });

        // Returns true once the UI task is queued. Success or failure arrives later through the
        // banner listener.
        return true;
    }

    @Override
    public void startShowAd() {
        log(" startShowAd ");
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The view is null if the startRequestAd UI task has not run.
                if (mMBBannerView != null) {
                    addAdView(mMBBannerView);
                }
            }
        });
    }

}
