/*
 * Loads and shows one interstitial through the ad SDK, either as a bidding source or in a
 * waterfall, depending on isBidding(). startRequestAd splits the configured ids, starts SDK init,
 * and on init success resets the per-load state and starts the load with loadListener. On a loaded
 * ad, the listener wires the show, click and revenue callbacks and reads the winning ecpm info. It
 * may reject the ad below the floor, then looks up virtual-id info and fills the report flags and
 * extraReportParameter before notifying success. startShowAd and onFinishClearCache then work on
 * the stored pagInterstitialAd.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdInteractionCallback;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdLoadCallback;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialRequest;
import com.bytedance.sdk.openadsdk.api.model.PAGAdEcpmInfo;
import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel;
import com.bytedance.sdk.openadsdk.api.model.PAGRevenueInfo;
import com.common.common.utils.ValueUtils;
import com.jh.utils.LogUtil;
import com.jh.utils.ReportManager;
import com.jh.utils.VirIdManager;

import java.util.HashMap;

import config.AdPlatConfig;
import config.AdzConfig;
import config.VirIdInfo;
import core.AdPlatformConfig;

public class PangleInterstitialAdapter extends AdapterBase2 {
    public static final int ADPLAT_C2S_ID = 439;//c2s 渠道号
    public static final int ADPLAT_ID = 393;//渠道号
    private PAGInterstitialAd pagInterstitialAd;
    /**
     * Placement of the winning source, taken from the ecpm info in onAdLoaded and used with jhId
     * to look up mVirIds.
     */
    private String childPlacementId; // 子广告源id
    /**
     * Winning revenue parsed as a double; reset to 0 at each load start and stays 0 when the
     * revenue string cannot be parsed.
     */
    private double ecpm = 0;
    private VirIdInfo mVirIds = null;   //存放当前加载广告源在子平台的virid信息

    /**
     * Set to the configured placement id at each load start, so the virtual-id lookup pairs the
     * child placement with the placement that was requested.
     */
    private String jhId; // 聚合配置的id
    /**
     * Cleared at each load start and refilled by setBidPlatformId or setWFPlatformId;
     * getExtraReportParameter hands out this same map.
     */
    private volatile HashMap<String, Object> extraReportParameter = new HashMap<>();

    public PangleInterstitialAdapter(Context ctx, AdPlatConfig platConfig, AdzConfig adzConfig, AdPlatformConfig platformConfig) {
        super(ctx, platConfig, adzConfig, platformConfig);
    }

    private void log(String msg){
        String tag = isBidding() ? adPlatConfig.platId+"------PangleJH C2S Inter " : adPlatConfig.platId+"------PangleJH Inter ";
        LogUtil.LogDByDebug(tag + msg);
    }

    @Override
    public boolean startRequestAd() {
        log(" 广告开始");
        // adIdVals is expected as "appId,placementId"; parts after the second are ignored, so
        // "a,b,c" gives appId "a" and placement "b", while "a" alone returns false.
        String[] ids = adPlatConfig.adIdVals.split(",");
        if (ids.length < 2)
            return false;
        String appId = ids[0];
        String placementId = ids[1];

        log("appkey : "+appId);
        log("pid : "+placementId);

        // The cast requires ctx to be an Activity; a non-Activity context throws
        // ClassCastException here.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(placementId) || ctx == null || ((Activity)ctx).isFinishing()) {
            return false;
        }
        // Loading happens asynchronously after init, so the true returned below only means the ids
        // passed the checks; onInitFail does nothing, so an init failure sends no callback from
        // this adapter.
        PangleInitManager.getInstance().initSDK(ctx, appId, new BaseSdkInitManager.InitCallback() {
            @Override
            public void onInitSucceed(Object ob) {
                log("start load");
                // Per-load state is reset before loading so that price, ids and report extras from
                // an earlier load are not reported for this one.
                extraReportParameter.clear();
                ecpm = 0;
                jhId = placementId;
                mVirIds = null;

                PAGInterstitialRequest request = new PAGInterstitialRequest(ctx);
                PAGInterstitialAd.loadAd(placementId, request, loadListener);
                // Bidding mode reports child and union bid requests here; in waterfall mode the
                // plain request report is sent later, from the load result paths.
                if (isBidding()){
                    reportChildBidRequest();
                    reportUnionBidRequest();
                } else {
                    reportUnionRequest();
                }
                setRotaRequestTime();
            }
            @Override
            public void onInitFail(Object errMsg) {
            }
        });


        return true;
    }

    private PAGInterstitialAdLoadCallback loadListener = new PAGInterstitialAdLoadCallback() {
        @Override
        public void onError(@NonNull PAGErrorModel pagErrorModel) {

            // Results that arrive after a timeout, or after the Activity has gone away, are
            // dropped without notifying anyone.
            if (isTimeOut || ctx == null || ((Activity)ctx).isFinishing())
                return;

            String msg;
            if (pagErrorModel!=null) {
                msg = " onAdLoadFailed 请求失败 code:" + pagErrorModel.getErrorCode() + " msg "+pagErrorModel.getErrorMessage();
            }else {
                msg = "onError";
            }
            log(msg);

            // Every waterfall failure path calls reportRequestAd before notifying the failure;
            // bidding mode skips it, because its request was already reported at load start.
            if(!isBidding()) {
                reportRequestAd();
            }
            notifyRequestAdFail(pagErrorModel.getErrorCode(),pagErrorModel.getErrorMessage());
        }

        @Override
        public void onAdLoaded(PAGInterstitialAd pagInterstitialAd) {
            if (isTimeOut || ctx == null || ((Activity)ctx).isFinishing())
                return;

            log(" onAdLoaded ");
            // Code -999 is shared by every local failure in this method: null ad, missing revenue
            // info, missing ecpm info and below-floor.
            if(pagInterstitialAd == null){
                log(" ad is null");
                if (!isBidding()) {
                    reportRequestAd(); // 非C2S需要上报 广告请求
                }
                notifyRequestAdFail(-999,"ad is null");
                return;
            }
            PangleInterstitialAdapter.this.pagInterstitialAd = pagInterstitialAd;
            // The interaction callback is attached before the ecpm checks, so it stays attached
            // even if the load is then reported as failed.
            PangleInterstitialAdapter.this.pagInterstitialAd.setAdInteractionCallback(new PAGInterstitialAdInteractionCallback() {
                @Override
                public void onAdClicked() {
                    log("onAdClicked");
                    notifyClickAd();
                }

                @Override
                public void onAdDismissed() {
                    log("onAdDismissed");
                    notifyCloseAd();
                }

                @Override
                public void onAdShowed() {
                    log(" onAdShowed ");
                    notifyShowAd();
                }

                @Override
                public void onAdShowFailed(@NonNull PAGErrorModel pagErrorModel) {
                    String msg;
                    int errorCode = 0;
                    if (pagErrorModel!=null) {
                        errorCode = pagErrorModel.getErrorCode();
                        msg = " onAdShowFailed " + pagErrorModel.getErrorCode() + " msg "+pagErrorModel.getErrorMessage();
                    }else {
                        msg = "onAdShowFailed";
                    }
                    log(msg);
                    notifyShowAdError(errorCode,msg);
                }

                @Override
                public void onAdReturnRevenue(PAGAdEcpmInfo pagAdEcpmInfo) {
                    log(" onAdReturnRevenue "+pagAdEcpmInfo);
                    if (pagAdEcpmInfo == null) {
                        return;
                    }
                    // A missing or unparsable revenue becomes 0, which falls back to getAdPrice();
                    // reportAdRevenue still drops the report if that price is not positive.
                    double newPrice = ValueUtils.toDouble(pagAdEcpmInfo.getRevenue(), 0.0);
                    if (newPrice > 0) {
                        reportAdRevenue(pagAdEcpmInfo, newPrice);
                    } else {
                        reportAdRevenue(pagAdEcpmInfo, getAdPrice().doubleValue());
                    }
                }
            });
            PAGRevenueInfo pagRevenueInfo = pagInterstitialAd.getPAGRevenueInfo();
            if(pagRevenueInfo == null) {
                log(" revenueInfo is null");
                if (!isBidding()) {
                    reportRequestAd(); // 非C2S需要上报 广告请求
                }
                notifyRequestAdFail(-999,"revenueInfo is null");
                return;
            }

            // Only the winning source's ecpm info is used; without it the load counts as failed,
            // because price and source name both come from it.
            PAGAdEcpmInfo ecpmInfo = pagRevenueInfo.getWinEcpm();
            if (ecpmInfo == null) {
                log(" ecpmInfo is null");
                if (!isBidding()) {
                    reportRequestAd(); // 非C2S需要上报 广告请求
                }
                notifyRequestAdFail(-999,"ecpmInfo is null");
                return;
            }
            log(" onAdLoaded"
                    +" adSourceName "+ecpmInfo.getAdnName()
                    +" adSourceId "+ecpmInfo.getPlacement()
                    +" ecpm "+ecpmInfo.getRevenue()
                    +" isBiddingNetwork "+ecpmInfo.getBiddingType()
                    +" jhID "+ecpmInfo.getAdUnit()
            );
            log(" onAdLoaded"
                    +" getCpm "+ecpmInfo.getCpm()
                    +" getCurrency "+ecpmInfo.getCurrency()
                    +" getAdFormat "+ecpmInfo.getAdFormat()
                    +" getPrecision "+ecpmInfo.getPrecision()
            );

            ecpm = ValueUtils.toDouble(ecpmInfo.getRevenue(), 0.0);
            // A waterfall ad is rejected only if all four conditions hold. For example, ecpm 0.5,
            // floor 1.0, reqOpzRule 777 and ensure 0 fails, while the same values with ensure 1
            // pass.
            if(!isBidding() && ecpm < getBidOrWfFloorPrice() && adzConfig.reqOpzRule == 777 && adPlatConfig.ensure != 1) {
                reportRequestAd();
                notifyRequestAdFail(-999," ecpmInfo below price ");
                return;
            }

            childPlacementId = ecpmInfo.getPlacement();

            // The lookup may return null; both platform-id setters handle that case.
            mVirIds = VirIdManager.getInstance().getPangleVirIdsByUnionId(childPlacementId, jhId);

            // Bidding passes the price on to the success and union bid reports; the waterfall
            // notifies success without a price.
            if(isBidding()) {
                setBidPlatformId(ecpmInfo.getAdnName());
                notifyRequestAdSuccess(ecpm);
                reportUnionBidRequestSuccess(ecpm);
            }else {
                setWFPlatformId(ecpmInfo.getAdnName());
                notifyRequestAdSuccess();
            }
        }
    };

    //c2s
    private void setBidPlatformId(String sourceName) {// 参与竞价
        // canReportData is true only when the winning source name is exactly "pangle".
        // canReportBidding follows mVirIds.bidding == 1, is false when mVirIds is null on a
        // non-"pangle" source, and keeps its earlier value when mVirIds is null on a "pangle"
        // source. Extras are filled whenever mVirIds exists, in either branch.
        if (TextUtils.equals(sourceName, "pangle")) {
            canReportData = true;
            if (mVirIds != null) {
                if (mVirIds.bidding == 1) {
                    canReportBidding = true;
                } else {
                    canReportBidding = false;
                }
                extraReportParameter.put("platformId", mVirIds.platformId);
                extraReportParameter.put("adzPlat", mVirIds.adzPlat);
                extraReportParameter.put("adIdVals", mVirIds.virId);
                extraReportParameter.put("isSubPlat", getMediationType()); // 当前聚合模式
                extraReportParameter.put("pPlatId", adPlatConfig.platId); // 父渠道id
            }
        } else {
            canReportData = false;
            if (mVirIds == null) {
                canReportBidding = false;
            } else {
                if (mVirIds.bidding == 1) {
                    canReportBidding = true;
                } else {
                    canReportBidding = false;
                }

                extraReportParameter.put("platformId", mVirIds.platformId);
                extraReportParameter.put("adzPlat", mVirIds.adzPlat);
                extraReportParameter.put("adIdVals", mVirIds.virId);
                extraReportParameter.put("isSubPlat", getMediationType());
                extraReportParameter.put("pPlatId", adPlatConfig.platId);
            }
        }
    }

    // 非c2s
    private void setWFPlatformId(String sourceName) {
        // For a "pangle" winner, reportRequestAd runs whether or not mVirIds exists, after the
        // extras are added when it does; any other source only clears canReportData and sends no
        // request report here.
        if (TextUtils.equals(sourceName, "pangle")) { // 参与瀑布流
            canReportData = true;
            if (mVirIds == null) {
                reportRequestAd();
            } else {
                extraReportParameter.put("platformId", mVirIds.platformId);
                extraReportParameter.put("adzPlat", mVirIds.adzPlat);
                extraReportParameter.put("adIdVals", mVirIds.virId);
                extraReportParameter.put("isSubPlat", getMediationType()); // 当前聚合模式
                extraReportParameter.put("pPlatId", adPlatConfig.platId); // 父渠道id
                reportRequestAd();
            }
        } else {
            canReportData = false;
        }
    }

    /**
     * 返回SDK回传的价格，价格无效时返回0
     */
    @Override
    public double getSDKPrice() {
        // Zero or negative prices are reported as 0.
        if (ecpm > 0) {
            return ecpm;
        } else {
            return 0;
        }
    }

    @Override
    public boolean isCacheRequest() {
        return false;
    }

    /**
     * 当前聚合模式
     */
    @Override
    protected int getMediationType() {
        // Also stored as "isSubPlat" in the report extras.
        return 581;
    }

    /**
     * 是否Loaded
     * @return true，表示缓存中有广告数据
     */
    @Override
    public boolean isLoaded() {
        // Readiness is decided by the SDK; after onFinishClearCache this returns false.
        return pagInterstitialAd!=null? pagInterstitialAd.isReady():false;
    }

    @Override
    public void startShowAd() {
        log(" startShowAd");

        // The Activity is checked before the UI-thread hop, and readiness is checked inside the
        // Runnable, because the ad may change before the Runnable runs; a not-ready ad is skipped
        // silently.
        if (ctx == null || ((Activity)ctx).isFinishing()) {
            return;
        }

        ((Activity)ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (pagInterstitialAd!=null && pagInterstitialAd.isReady()) {
                    log(" showInterstitial ");
                    pagInterstitialAd.show((Activity)ctx);
                }
            }
        });
    }

    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache");
        // Only the reference is dropped; nothing is called on the ad object itself.
        if (pagInterstitialAd!=null) {
            pagInterstitialAd = null;
        }
    }

    /**
     * 返回上报特有的参数
     */
    @Override
    public HashMap<String, Object> getExtraReportParameter() {
        return extraReportParameter;
    }

    public void reportAdRevenue (PAGAdEcpmInfo ecpmInfo, double price) {
        // !(price>0) also rejects NaN, not only zero and negative prices.
        if (ecpmInfo == null || !(price>0)) { //价格无效时不上报
            return;
        }
        String adSourceName=ecpmInfo.getAdnName();

        ReportManager.RevenueReport report = new ReportManager.RevenueReport(price, adPlatConfig.platId, adzConfig.adzCode, adSourceName);
        report.setPrecisionTypeStr(ecpmInfo.getPrecision());
        report.setRotaMessage(adzConfig.setId, adzConfig.flowGroupId, adzConfig.rotaId);
        report.setSecond_price_max(getMaxSecondPrice());
        report.setSecond_price_backup(getMaxSecondPriceBackUp());
        fillAdQualityReportContext(report);

        ReportManager.getInstance().reportPangleAppPurchase(report);

        // Converts to micro units, e.g. 0.0025 becomes 2500.0 before it is turned into a string.
        String advPrice = ValueUtils.doubleToString(price * 1E06); //转换为micro单位
        // The ad price is reported only when the revenue came from the "pangle" source itself; the
        // union price is reported for every source.
        if(TextUtils.equals(adSourceName, "pangle")){//如果是穿山甲,上报广告价格
            reportAdvPrice(advPrice,1);
        }
        reportUnionAdvPrice(advPrice);
    }
}
