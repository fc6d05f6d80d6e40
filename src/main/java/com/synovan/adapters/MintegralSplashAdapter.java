/*
 * Runs a server-to-server bid flow for a Mintegral splash ad. preLoadBid parses the configured ids
 * and builds a bid request that carries the buyer uid. onBidResult stores the returned payload and
 * price, startRequestAd creates an MBSplashHandler on the UI thread and preloads it by that
 * payload, and startShowAd lays a container over the activity content and shows into it. The two
 * listener fields turn SDK load and show callbacks into the base class's notify calls. Because
 * mUnitid, mPayload and mbSplashHandler carry state between steps, calls must come in the order
 * preLoadBid, onBidResult, startRequestAd, startShowAd, while closeSplash and onFinishClearCache
 * detach the listeners and destroy the handler.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mbridge.msdk.mbbid.out.BidManager;
import com.mbridge.msdk.out.MBSplashHandler;
import com.mbridge.msdk.out.MBSplashLoadListener;
import com.mbridge.msdk.out.MBSplashShowListener;
import com.mbridge.msdk.out.MBridgeIds;

import java.util.Map;

public class MintegralSplashAdapter extends AdapterBase {

    public static final int ADPLAT_S2S_ID = 789;
    /**
     * Kept so receiveBidResult can send win or loss notices with its URLs; null until onBidResult
     * runs.
     */
    private bidding.BidResult resultBidder;
    private MBSplashHandler mbSplashHandler;

    private String mAppid;
    private String mUnitid;
    /**
     * Bid payload from onBidResult, used to preload, to show and as the key for isReady.
     */
    private String mPayload;
    /**
     * Overlay created in startShowAd and removed again by closeSplash.
     */
    private RelativeLayout splashContainer;

    public MintegralSplashAdapter(ViewGroup viewGroup, Context context, adconfig.SplashConfig dotConfig, adconfig.AdzConfig adzConfig, adlistener.SplashListener adListener) {
        super(viewGroup, context, dotConfig, adzConfig, adListener);
    }


    @Override
    public boolean isLoaded() {
        // Readiness is checked for the current payload only; before startRequestAd or after
        // teardown the handler is null, so this is false.
        return mbSplashHandler != null && mbSplashHandler.isReady(mPayload);
    }

    @Override
    public void onBidResult(bidding.BidResult resultBidder) {
        log(" onBidResult");
        this.resultBidder = resultBidder;
        mPayload = resultBidder.getPayLoad();
        notifyBidPrice(this.resultBidder.getPrice());
        log(" onBidResult mPayload "+mPayload);
    }

    @Override
    public void onFinishClearCache() {
        log(" onFinishClearCache");
        // Clears both listener fields, then detaches the listeners from the handler before
        // destroying it, so no SDK callback reaches this adapter afterwards.
        if (loadListener != null) {
            loadListener = null;
        }
        if (showListener != null) {
            showListener = null;
        }
        if (mbSplashHandler != null) {
            mbSplashHandler.setSplashLoadListener(null);
            mbSplashHandler.setSplashShowListener(null);
            mbSplashHandler.onDestroy();
            mbSplashHandler = null;
        }
    }

    @Override
    public void onPause() {
        if (mbSplashHandler != null) {
            mbSplashHandler.onPause();
        }
    }

    @Override
    public void onResume() {
        if (mbSplashHandler != null) {
            mbSplashHandler.onResume();
        }
    }

    @Override
    protected bidding.BidRequest preLoadBid() {
        log(" preLoadBid");
        String adIds = adPlatConfig.adIdVals;
        // Needs at least three comma-separated values: index 0 is the app id and index 2 the unit
        // id, while index 1 is not read. For example "a,b,c" gives app id "a" and unit id "c", and
        // "a,b" returns null.
        String[] values = adIds.split(",");
        if (values.length < 3) {
            return null;
        }
        mAppid = values[0];
        mUnitid = values[2];
        if (TextUtils.isEmpty(mUnitid)) {
            return null;
        }

        // The cast requires ctx to be an Activity; a finishing activity yields no bid.
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return null;
        }

        MintegralSdkManager mintegralSdkManager = MintegralSdkManager.getInstance();
        // A first call only starts initialisation and returns null, so a bid can come only from a
        // later call once the manager reports it is initialised.
        if (!mintegralSdkManager.isInit()) {
            mintegralSdkManager.initSDK(ctx, adPlatConfig.adIdVals, null);
            return null;
        }

        // The buyer uid from BidManager becomes the token of the bid request.
        String buyerId = BidManager.getBuyerUid(ctx);
        log(" preLoadBid buyerid "+buyerId);
        return (new bidding.BidRequest())
                .setAppId(mAppid)
                .setPlacementId(mUnitid)
                .setPlatId(com.common.common.utils.ValueUtils.intToString(15))
                .setAdzTag(com.common.common.utils.ValueUtils.intToString(adPlatConfig.platId))
                .setInstl(0)
                .setToken(buyerId)
                .setSdkVer("MAL_17.1.61")
                .setzKey(adzConfig.adzCode)
                .setAdzType(adzConfig.adzType);
    }

    @Override
    public void receiveBidResult(boolean isWinner, double price, String lossReason, Map<String, Object> adExt) {
        super.receiveBidResult(isWinner, price, lossReason, adExt);
        // Without a stored bid result no win or loss notice is sent; only the base class handling
        // runs.
        if (resultBidder == null) {
            return;
        }
        notifyDisplayWinner(isWinner, resultBidder.getNurl(), resultBidder.getLurl(), price, lossReason);
    }


    @Override
    public void requestTimeOut() {
        log(" requestTimeOut");
        // A timeout ends the request through the base class finish.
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
                // The handler is built on the UI thread with an empty first id and the unit id
                // from preLoadBid; zoom-out is turned off, so the zoom-out callbacks only log.
                mbSplashHandler = new MBSplashHandler((Activity) ctx, "", mUnitid);
                mbSplashHandler.setSupportZoomOut(false);
                mbSplashHandler.setSplashLoadListener(loadListener);
                mbSplashHandler.setSplashShowListener(showListener);
                // Without a payload nothing is preloaded, so no load callback follows.
                if (!TextUtils.isEmpty(mPayload) && mbSplashHandler != null) {
                    mbSplashHandler.preLoadByToken(mPayload);
                }
            }
        });
        // True only means the work was posted to the UI thread; the load outcome arrives later
        // through loadListener.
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
                // Nothing is shown, and nothing reported, unless the handler is ready for the
                // stored payload.
                if (isLoaded() && !TextUtils.isEmpty(mPayload) && mbSplashHandler != null) {
                    // The splash is shown in a container laid over the activity's content view
                    splashContainer = new RelativeLayout(ctx);
                    ViewGroup contentViewGroup = ((Activity) ctx).getWindow().getDecorView().findViewById(android.R.id.content);
                    contentViewGroup.addView(splashContainer);
                    mbSplashHandler.show(splashContainer, mPayload);
                }
            }
        });
    }


    /**
     * Click and show success are forwarded; dismiss and show failure both remove the overlay and
     * report a close; tick and zoom-out events are only logged.
     */
    MBSplashShowListener showListener = new MBSplashShowListener() {
        @Override
        public void onAdClicked(MBridgeIds mBridgeIds) {
            log(" onAdClicked 点击广告" + mBridgeIds);
            notifyClickAd();
        }

        @Override
        public void onAdTick(MBridgeIds mBridgeIds, long l) {
            log("onAdTick " + l);
        }

        @Override
        public void onDismiss(MBridgeIds mBridgeIds, int i) {
            log(" onDismiss " + i);
            closeSplash();
            notifyCloseAd();

        }

        @Override
        public void onShowFailed(MBridgeIds mBridgeIds, String errorMsg) {
            log("onShowFailed" + errorMsg);
            // A show failure is reported with the fixed code -999 and is always followed by a
            // close.
            notifyShowAdError(-999, errorMsg);
            closeSplash();
            notifyCloseAd();
        }

        @Override
        public void onShowSuccessed(MBridgeIds mBridgeIds) {
            log("onShowSuccessed");
            notifyShowAd();
        }

        @Override
        public void onZoomOutPlayFinish(MBridgeIds mBridgeIds) {
            log("onZoomOutPlayFinish ");
        }

        @Override
        public void onZoomOutPlayStart(MBridgeIds mBridgeIds) {
            log("onZoomOutPlayStart ");

        }
    };

    /**
     * Load failures are reported with the fixed code -999 and the SDK's message.
     */
    MBSplashLoadListener loadListener = new MBSplashLoadListener() {
        @Override
        public void isSupportZoomOut(MBridgeIds mBridgeIds, boolean b) {
            log("isSupportZoomOut " + b);
        }

        @Override
        public void onLoadFailed(MBridgeIds mBridgeIds, String errorMsg, int reqType) {
            log("id: " + mBridgeIds + "onResourceLoadFail 请求失败 :" + errorMsg + " reqType " + reqType);
            notifyRequestAdFail(-999, errorMsg);
        }

        @Override
        public void onLoadSuccessed(MBridgeIds mBridgeIds, int reqType) {
            log("onLoadSuccessed 请求成功" + mBridgeIds + " reqType " + reqType);
            // The SDK's success is accepted only if the handler still exists and reports ready for
            // the stored payload; otherwise it is turned into a request failure.
            if (mbSplashHandler != null && !TextUtils.isEmpty(mPayload) && mbSplashHandler.isReady(mPayload)) {
                String creativeId = mbSplashHandler.getRequestId();
                String creativeIdWithUnitId = mbSplashHandler.getCreativeIdWithUnitId();
                log("creativeId:" + creativeId);
                log(" creativeIdWithUnitId:" + creativeIdWithUnitId);
                // The handler's request id is recorded as the creative id; the unit-scoped
                // creative id is only logged.
                setCreativeId(creativeId);
                notifyRequestAdSuccess();
            } else {
                notifyRequestAdFail(-999, "虽然返回成功，实际失败");
            }
        }
    };

    private void closeSplash() {
        // View removal is posted to the UI thread; if the activity is finishing, the overlay and
        // handler are left as they are.
        if (ctx != null && !((Activity) ctx).isFinishing()) {
            ((Activity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The parent check makes a repeat call, or a call before any show, a no-op for
                    // the view.
                    if (splashContainer != null && splashContainer.getParent() != null) {
                        ((ViewGroup) splashContainer.getParent()).removeView(splashContainer);
                    }
                    if (mbSplashHandler != null) {
                        mbSplashHandler.setSplashLoadListener(null);
                        mbSplashHandler.setSplashShowListener(null);
                        mbSplashHandler.onDestroy();
                        mbSplashHandler = null;
                    }
                }
            });
        }
    }

    private void log(String msg) {
        // Every message is prefixed with the platform id and the adapter label.
        String message = adPlatConfig.platId + "------Mintegral S2S HotSplash " + msg;
        com.jh.utils.LogUtil.LogDByDebug(message);
    }


}
