/*
 * Loads one Mintegral native ad, builds a banner from its title, description, image and
 * call-to-action, and adds that banner to the container when shown. startRequestAd parses the
 * configured ids, starts SDK init if needed, and otherwise begins the load on the UI thread. The
 * shared listener checks the returned campaign, renders it, and reports success only once
 * rendering succeeds. startShowAd then registers the rendered view with the handler and attaches
 * it. onFinishClearCache releases the handler and drops the cached campaign and view.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.jh.utils.LogUtil;
import com.jh.view.NativeBannerView;
import com.mbridge.msdk.out.Campaign;
import com.mbridge.msdk.out.Frame;
import com.mbridge.msdk.out.MBNativeHandler;
import com.mbridge.msdk.out.NativeListener;
import com.mbridge.msdk.widget.MBAdChoice;

import java.util.List;
import java.util.Map;

public class MintegralNativeBannerAdapter extends BaseBannerAdapter {
    /**
     * These are positions within the comma-separated adIdVals string. ONLINE_CONFIG_SIZE is the
     * minimum number of entries required.
     */
    private static final int ONLINE_CONFIG_APPID = 0;
    private static final int ONLINE_CONFIG_APPKEY = 1;
    private static final int ONLINE_CONFIG_UNITID = 2;
    private static final int ONLINE_CONFIG_SIZE = 3;
    public static final int ADPLAT_ID = 821;
    private static final String TAG = "------Mintegral Native Banner ";
    /**
     * A new handler is created on each load. Its request id becomes the creative id, and
     * startShowAd registers the view with it.
     */
    private MBNativeHandler mMBNativeHandler;
    /**
     * Set only from the render-success callback, so a non-null value means an ad is ready to show.
     */
    private com.jh.view.NativeBannerView nativeBannerView;
    /**
     * Holds the first campaign of the latest load. startShowAd needs it together with the handler
     * and the rendered view.
     */
    private Campaign campaign;
    private com.jh.view.NativeBannerView mNativeBannerView;

    public MintegralNativeBannerAdapter(ViewGroup viewGroup, Context context, adconfig.AdPlatConfig2 adPlatConfig2, adconfig.AdzConfig adzConfig2, adcallback.AdCallback adCallback) {
        super(viewGroup, context, adPlatConfig2, adzConfig2, adCallback);
    }

    private void loadBannerAd(String unitID) {
        log("loadBannerAd");
        ((Activity)ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread of the Activity held in ctx and asks for a single ad with
                // video allowed. Only list.get(0) is used later.
                Map<String, Object> nativeProperties = MBNativeHandler.getNativeProperties("", unitID);
                nativeProperties.put("ad_num", 1);
                nativeProperties.put("videoSupport", true);
                // 初始化原生广告对象，并传入必要参数
                mMBNativeHandler = new MBNativeHandler(nativeProperties, ctx);
                // 设置原生广告回调监听器
                mMBNativeHandler.setAdListener(mNativeAdListener);

                // 加载广告数据
                mMBNativeHandler.load();
            }
        });


    }

    private NativeListener.NativeAdListener mNativeAdListener = new NativeListener.NativeAdListener() {
        @Override
        public void onAdLoadError(String message) {
            // 广告加载错误时，输出错误信息并调用父类的请求广告失败方法
            log("onAdLoadError: " + message);
            notifyRequestAdFail(-999, message);
        }

        @Override
        public void onAdLoaded(List<Campaign> list, int i) {
            // 广告加载成功时，输出日志并处理加载的广告数据
            log("onAdLoaded");
            if (list == null || list.isEmpty()) {
                // 如果广告数据为空，表明广告加载错误，输出错误日志并调用父类的请求失败方法
                log("素材加载错误");
                notifyRequestAdFail(-999, "素材加载错误");
                return;
            }

            // 获取第一个广告数据（通常只有一个广告）
            campaign = list.get(0);
            // The app name serves as the banner title, so a campaign without one is rejected.
            if (campaign == null || TextUtils.isEmpty(campaign.getAppName())) {
                // 如果广告数据为空或者应用名称为空，表示素材加载错误，输出错误日志并调用父类的请求失败方法
                log("素材加载错误");
                notifyRequestAdFail(-999, "素材加载错误");
                return;
            }

            // 图片URL为空时，调用父类的请求失败方法
            if (TextUtils.isEmpty(campaign.getImageUrl())) {
                notifyRequestAdFail(-999, "url is null");
            } else {
                // 获取广告元数据
                String title = campaign.getAppName();
                String description = campaign.getAppDesc();
                // A null call-to-action falls back to a fixed English label. An empty string is
                // kept as is.
                String ctaText = campaign.getAdCall() == null ? "look over now" : campaign.getAdCall();

                // The creative id is skipped if the handler has already been released.
                if (mMBNativeHandler != null) {
                    String creativeId = mMBNativeHandler.getRequestId();
                    log("creativeId:" + creativeId);
                    setCreativeId(creativeId);
                }


                // 构建并渲染原生广告布局
                if (ctx != null && !((Activity) ctx).isFinishing()) {
                    // Rendering happens only while the Activity is alive. If it is finishing, this
                    // load reports neither success nor failure.
                    MBAdChoice mbAdChoice = new MBAdChoice(ctx);
                    mbAdChoice.setCampaign(campaign);

                    NativeBannerView.NativeBannerViewBuilder builder = new NativeBannerView.NativeBannerViewBuilder();
                    // The banner is built with a fresh RelativeLayout as its container, the
                    // campaign image as its media and the MBAdChoice view as its ad-options view.
                    mNativeBannerView = builder.setRenderType(0)
                            .setNativeAdLayout(new RelativeLayout(ctx))
                            .setTitle(title)
                            .setMediaUrl(campaign.getImageUrl())
                            .setDesc(description)
                            .setCtaText(ctaText)
                            .setAdOptionsView(mbAdChoice)
                            .build(ctx);
                    mNativeBannerView.render(new NativeBannerView.RenderCallback() {
                        @Override
                        public void onRenderSuccess(com.jh.view.NativeBannerView renderedView) {
                            // 渲染成功时，输出日志，设置原生广告视图，并调用父类的请求成功方法
                            log("onRenderSuccess");
                            // Success is reported only here, after rendering, so a loaded but
                            // unrendered ad never counts as filled.
                            nativeBannerView = renderedView;
                            notifyRequestAdSuccess();
                        }

                        @Override
                        public void onRenderFail(String msg) {
                            // 渲染失败时，输出错误日志并调用父类的请求失败方法
                            log("onRenderFail: " + msg);
                            notifyRequestAdFail(-999, msg);
                        }
                    });

                }
            }
        }

        @Override
        public void onLoggingImpression(int i) {
            // 广告曝光时，输出日志并调用父类的广告展示方法
            log("onLoggingImpression");
            notifyShowAd();
        }

        @Override
        public void onAdClick(Campaign campaign) {
            // 广告被点击时，输出日志并调用父类的广告点击方法
            log("onAdClick");
            notifyClickAd();
        }

        @Override
        public void onAdFramesLoaded(List<Frame> list) {
            log("onAdFramesLoaded");
        }
    };

    private void log(String log) {
        LogUtil.LogDByDebug(adPlatConfig.platId + TAG + log);
    }

    @Override
    public void onFinishClearCache() {
        if (mNativeAdListener != null) {
            mNativeAdListener = null;
        }

        // Releases the handler and detaches its listener so the old load raises no further
        // callbacks.
        if (mMBNativeHandler != null) {
            mMBNativeHandler.release();
            mMBNativeHandler.setAdListener(null);
            mMBNativeHandler = null;
        }

        // With the view and campaign gone, a later startShowAd does nothing until a new render
        // succeeds.
        if (nativeBannerView != null) {
            nativeBannerView = null;
        }

        if (campaign != null) {
            campaign = null;
        }
    }

    @Override
    public boolean startRequestAd() {
        log(" 广告开始");
        String adidVals = adPlatConfig.adIdVals;
        // Expects "appId,appKey,unitId". For example, "a,b,c" gives unit id "c", while "a,b" has
        // only two entries and returns false.
        String[] ids = adidVals.split(",");
        if (ids.length < ONLINE_CONFIG_SIZE) {
            return false;
        }
        String appID = ids[ONLINE_CONFIG_APPID];
        String key = ids[ONLINE_CONFIG_APPKEY];
        String unitId = ids[ONLINE_CONFIG_UNITID];

        log(" unitid: " + unitId);
        // Only the app id and the unit id must be non-empty here.
        if (TextUtils.isEmpty(appID) || TextUtils.isEmpty(unitId)) {

            return false;
        }
        if (ctx != null && !((Activity) ctx).isFinishing()) {
            // If the SDK is not yet initialised, init starts with the full id string and this
            // request returns false. A later request can load once init has finished.
            if (!MintegralInitManager.getInstance().isInit()) {
                MintegralInitManager.getInstance().initSDK(ctx, this.adPlatConfig.adIdVals, null);
                return false;
            }

            loadBannerAd(unitId);
            return true;
        }

        return false;
    }

    @Override
    public void startShowAd() {
        log(" startShowAd ");
        if (ctx != null && !((Activity) ctx).isFinishing()) {
            ((Activity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // All three are present only after a successful render.
                    if (mMBNativeHandler != null && nativeBannerView != null && campaign != null) {
                        // The view is registered with the handler before it is added to the
                        // container.
                        mMBNativeHandler.registerView(nativeBannerView, campaign);
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                        addAdView(nativeBannerView, layoutParams);
                    }
                }
            });
        }
    }
}
