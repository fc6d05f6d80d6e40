/*
 * Loads and shows an interstitial video through the Mintegral SDK and translates its callbacks
 * into the base adapter's notify calls. startRequestAd reads the unit id from the config and
 * starts SDK init through MintegralInitManager. On success it calls load, which on the UI thread
 * reuses or replaces the handler and either reports a ready ad at once or starts a load. The
 * canReportVideoComplete flag links showing to closing: startShowAd clears it, onAdShow sets it,
 * onShowFail clears it, and onAdClose reports completion and reward only when it is set.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.jh.utils.LogUtil;
import com.mbridge.msdk.interstitialvideo.out.InterstitialVideoListener;
import com.mbridge.msdk.interstitialvideo.out.MBInterstitialVideoHandler;
import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.RewardInfo;

public class MintegralInterstitialVideo extends AdapterBase {
    public static final int ADPLAT_ID = 241;
    private String mPid;
    private MBInterstitialVideoHandler videoHandler = null;
    private static String TAG = "------Mintegral Inters To Video ";
    /**
     * Volatile because it is written by the show runnable and the SDK callbacks and read in
     * onAdClose.
     */
    private volatile boolean canReportVideoComplete = false;
    private InterstitialVideoListener interstitialVideoListener = new InterstitialVideoListener() {

        @Override
        public void onAdClose(MBridgeIds ids, RewardInfo rewardInfo) {
            log("onAdClose:" + rewardInfo.isCompleteView());
            // The decision rests only on whether onAdShow fired since the last startShowAd;
            // isCompleteView is logged but not used, and the reward is reported with an empty
            // string.
            if (canReportVideoComplete) {
                notifyVideoCompleted();
                notifyVideoRewarded("");
            }

            notifyCloseVideoAd();
        }

        @Override
        public void onAdCloseWithIVReward(MBridgeIds ids, RewardInfo rewardInfo) {
            log("onAdCloseWithIVReward  b :" + rewardInfo.isCompleteView() + " i : " + ids.getUnitId());
        }

        @Override
        public void onAdShow(MBridgeIds ids) {
            log("onAdShow");
            // Marks this show as started, so a later close counts as completed and rewarded.
            canReportVideoComplete = true;
            notifyVideoStarted();
        }

        @Override
        public void onEndcardShow(MBridgeIds ids) {
            log("onEndcardShow:" + ids.getUnitId());

        }

        @Override
        public void onLoadSuccess(MBridgeIds ids) {
            log("onLoadSuccess:" + ids.getUnitId());
        }

        @Override
        public void onShowFail(MBridgeIds ids, final String reason) {
            log("onShowFail:" + reason);
            // Clearing the flag stops any later close from granting a reward, and the close notice
            // means the caller is not left waiting after a failed show.
            canReportVideoComplete = false;
            notifyShowAdError(-999, reason);
            notifyCloseVideoAd();
        }

        @Override
        public void onVideoAdClicked(MBridgeIds ids) {
            log("onVideoAdClicked: " + ids.getUnitId());
            notifyClickAd();
        }

        @Override
        public void onVideoComplete(MBridgeIds ids) {
            log("onVideoComplete: " + ids.getUnitId());
        }

        @Override
        public void onVideoLoadFail(MBridgeIds ids, String reason) {
            log("onVideoLoadFail:" + reason);
            notifyRequestAdFail(-999, reason);
        }

        @Override
        public void onVideoLoadSuccess(MBridgeIds ids) {
            log("onVideoLoadSuccess:" + ids.getUnitId());
            // The load-success callback alone is not taken as proof: the handler must also report
            // ready, otherwise the request is reported as failed.
            if (videoHandler != null && videoHandler.isReady()) {
                String creativeId = videoHandler.getRequestId();
                log("creativeId:" + creativeId);
                // The handler's request id is stored as the creative id before success is
                // reported.
                setCreativeId(creativeId);
                notifyRequestAdSuccess();
            } else {
                notifyRequestAdFail(-999, "虽然返回成功，实际失败，重新请求");
            }
        }

    };

    public MintegralInterstitialVideo(Context context, config.AdPlatConfig3 adPlatConfig, config.AdzConfig adzConfig,
                                        listeners.AdRequestContext adContext) {
        super(context, adPlatConfig, adzConfig, adContext);
    }

    private void load(final String pid) {
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A handler is created only when none exists or the unit id changed, e.g.
                // load("u1") twice reuses one handler while load("u2") replaces it. Reuse lets an
                // ad that is already ready be reported without a new load.
                if (videoHandler == null || !pid.equals(mPid)) {
                    videoHandler = new MBInterstitialVideoHandler(ctx, "", pid);
                    videoHandler.setInterstitialVideoListener(interstitialVideoListener);
                }
                mPid = pid;
                if (videoHandler.isReady()) {
                    log("load isReady ");
                    String creativeId = videoHandler.getRequestId();
                    log("creativeId:" + creativeId);
                    setCreativeId(creativeId);
                    notifyRequestAdSuccess();
                } else {
                    log("load noReady");
                    videoHandler.load();
                }
            }
        });
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public boolean isLoaded() {
        // Loaded means only that a handler exists and reports ready.
        if (videoHandler != null && videoHandler.isReady()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean startRequestAd() {
        log(" 广告开始");
        String[] ids = adPlatConfig.adIdVals.split(",");
        // At least three comma-separated values are needed; the third is the unit id, e.g.
        // "a,b,u9" gives "u9". The full string is passed to the init manager.
        if (ids.length < 3) {
            return false;
        }

        String unitId = ids[2];
        log(" unitid: " + unitId);
        if (TextUtils.isEmpty(unitId) || ctx == null || ((Activity)ctx).isFinishing()) {
            return false;
        }
        // Returns true once init has started; load runs only when init succeeds, and an init
        // failure is not forwarded from here.
        MintegralInitManager.getInstance().initSDK(ctx, adPlatConfig.adIdVals, new BaseSdkInitManager.InitCallback() {
            @Override
            public void onInitSucceed(Object any) {
                load(unitId);
            }

            @Override
            public void onInitFail(Object any) {

            }
        });
        return true;
    }

    @Override
    public void startShowAd() {
        log(" startShowAd");
        if (ctx == null || ((Activity)ctx).isFinishing()) {
            return;
        }

        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reset before each show so that only this show's onAdShow can enable reward
                // reporting on close.
                canReportVideoComplete = false;
                if (videoHandler != null && videoHandler.isReady()) {
                    videoHandler.show();
                }
            }
        });
    }

    @Override
    public void requestTimeOut() {
        log(" requestTimeOut");
        finish();
    }

    @Override
    public void onFinishClearCache() {
        log(" onFinishClearCache");
        // After this the handler no longer holds this adapter's listener, and the adapter drops
        // both references.
        if (interstitialVideoListener != null) {
            interstitialVideoListener = null;
        }

        if (videoHandler != null) {
            videoHandler.setInterstitialVideoListener(null);
            videoHandler = null;
        }
    }

    private void log(String msg) {
        LogUtil.LogDByDebug(adPlatConfig.platId + TAG + msg);
    }

}
