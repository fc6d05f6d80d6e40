/*
 * Adapts the Mintegral banner SDK to the BaseBannerAdapter lifecycle. startRequestAd reads app id,
 * app key and unit id from the comma-separated config and starts SDK initialization if needed;
 * once the SDK is ready, it builds and loads an MBBannerView on the UI thread. The shared
 * bannerListener turns SDK callbacks into the base class notifications, and startShowAd later
 * attaches the loaded view. onPause and onResume forward to that view, and onFinishClearCache
 * detaches and releases it.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.common.common.LauncherUtil;
import com.common.common.UserAppHelper;
import com.common.common.utils.DensityUtils;
import com.jh.utils.LogUtil;
import com.mbridge.msdk.out.BannerAdListener;
import com.mbridge.msdk.out.BannerSize;
import com.mbridge.msdk.out.MBBannerView;
import com.mbridge.msdk.out.MBridgeIds;

import callback.AdCallback;
import config.AdPlatConfig2;
import config.AdzConfig;

public class MintegralBanner extends BaseBannerAdapter {
    public static final int ADPLAT_ID = 661;
    /**
     * Rewritten by log on every call, so this prefix only stands until the first log line.
     */
    private static String TAG = "661------Mintegral Banner ";
    /**
     * Created by loadAd, read by the listener and by startShowAd, and nulled only by
     * onFinishClearCache; null means there is nothing to show.
     */
    private MBBannerView mMBBannerView;
    public MintegralBanner(ViewGroup viewGroup, Context context, AdPlatConfig2 adPlatConfig2, AdzConfig adzConfig, AdCallback adCallback) {
        super(viewGroup, context, adPlatConfig2, adzConfig, adCallback);
    }

    @Override
    public void onFinishClearCache() {
        if (bannerListener != null) {
            bannerListener = null;
        }
        // The view is detached from rootView before it is released, so no released view stays in
        // the hierarchy.
        if (rootView != null && mMBBannerView != null) {
            rootView.removeView(mMBBannerView);
        }
        if (mMBBannerView != null) {
            mMBBannerView.setBannerAdListener(null);
            mMBBannerView.release();
            mMBBannerView = null;
        }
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
    public boolean startRequestAd() {
        // String.split drops trailing empty fields, so "a,b," yields two entries and fails the
        // length check, while "a,b,c" gives appId a, appKey b and unitId c.
        String[] adsId = adPlatConfig.adIdVals.split(",");
        if (adsId.length < 3)
            return false;
        String appId = adsId[0];
        String appKey = adsId[1];
        String unitId = adsId[2];
        log(" unitid: " + unitId);

        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(unitId)) {
            return false;
        }
        // ctx must be an Activity; the cast here and in loadAd depends on it.
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }
        // While the SDK is not ready, this call only starts initialization with the full id string
        // and reports failure; a later request after init goes on to loadAd.
        if(!MintegralSdkManager.getInstance().isInit()){
            MintegralSdkManager.getInstance().initSDK(ctx,adPlatConfig.adIdVals,null);
            return false;
        }
        // Returning true means the load was scheduled; success or failure arrives later through
        // bannerListener.
        loadAd(unitId);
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
                // Runs on the UI thread because addAdView changes the view hierarchy; if no view
                // was created, nothing is added.
                if (mMBBannerView != null) {
                    addAdView(mMBBannerView);
                }
            }
        });

    }

    private void loadAd(final String unitId) {
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A screen wider than tall gets a fixed 320x50 dp banner centred in its parent;
                // otherwise the banner spans the full width at 56 dp high.
                boolean isTabletDevice = DensityUtils.getScreenWidth(UserAppHelper.getApplication()) > DensityUtils.getScreenHeight(UserAppHelper.getApplication());
                mMBBannerView = new MBBannerView(ctx);
                RelativeLayout.LayoutParams layoutParam;
                if (isTabletDevice) {
                    layoutParam = new RelativeLayout.LayoutParams(DensityUtils.dip2px(UserAppHelper.getApplication(), 320), DensityUtils.dip2px(UserAppHelper.getApplication(), 50));
                } else {
                    layoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dip2px(UserAppHelper.getApplication(), 56));
                }
                layoutParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                mMBBannerView.setLayoutParams(layoutParam);
                if (isTabletDevice) {
                    mMBBannerView.init(new BannerSize(BannerSize.STANDARD_TYPE, 320, 50), "", unitId);
                } else {
                    // The custom size passes the screen width and 56 dp converted to pixels,
                    // matching the layout params set above.
                    mMBBannerView.init(new BannerSize(BannerSize.DEV_SET_TYPE, LauncherUtil.getScreenWidth(UserAppHelper.getApplication()), DensityUtils.dip2px(UserAppHelper.getApplication(), 56)), "", unitId);
                }
                mMBBannerView.setAllowShowCloseBtn(false);
                mMBBannerView.setRefreshTime(0);
                // The listener is attached before load so the load result callbacks reach this
                // adapter.
                mMBBannerView.setBannerAdListener(bannerListener);
                mMBBannerView.load();
            }
        });
    }

    BannerAdListener bannerListener = new BannerAdListener() {
        // 请求成功
        @Override
        public void onLoadSuccessed(MBridgeIds ids) {
            // The view may already have been released by onFinishClearCache when this arrives; in
            // that case no success is reported.
            if (mMBBannerView == null) {
                return;
            }
            log("id: " + ids + " onAdLoadSuccess 请求成功");
            String requestId = mMBBannerView.getRequestId();
            log("creativeId:" + requestId);
            // The SDK request id doubles as the creative id.
            setCreativeId(requestId);
            notifyRequestAdSuccess();

        }

        // 请求失败
        @Override
        public void onLoadFailed(MBridgeIds ids, String reason) {
            log("id: " + ids + " onAdLoadFailed 请求失败  msg:" + reason);
            // Failures are reported with the fixed code -999 and the SDK's reason text.
            notifyRequestAdFail(-999, reason);
        }

        // 广告点击
        @Override
        public void onClick(MBridgeIds ids) {
            log("id: " + ids + " onAdClicked 点击广告");
            notifyClickAd();
        }

        // 广告全屏关闭时回调
        @Override
        public void closeFullScreen(MBridgeIds ids) {
            log("id: " + ids + " ==showFullScreen==");
        }

        // 当应用点击跳出应用触发
        @Override
        public void onLeaveApp(MBridgeIds ids) {
            log("id: " + ids + " ==onLeaveApp==");
        }

        // 当应用因为广告跳转为全屏时触发
        @Override
        public void showFullScreen(MBridgeIds ids) {
            log("id: " + ids + " ==showFullScreen==");
        }

        // 关闭广告回调
        @Override
        public void onCloseBanner(MBridgeIds ids) {
            log("id: " + ids + " onAdDismissed 关闭广告");
            notifyCloseAd();
        }

        // 广告展示时候回调 到了该回调,广告展示
        @Override
        public void onLogImpression(MBridgeIds ids) {
            log("id: " + ids + " ==onLogImpression==");
            // A show is reported at the SDK impression callback, not when startShowAd adds the
            // view.
            notifyShowAd();
        }
    };

    private void log(String msg) {
        // Rebuilds the shared static TAG from the configured platId, so the prefix follows the
        // current config.
        TAG = adPlatConfig.platId + "------Mintegral Banner ";
        LogUtil.LogDByDebug(TAG + msg);
    }
}
