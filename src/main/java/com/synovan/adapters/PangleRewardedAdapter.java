/*
 * Loads and shows a Pangle rewarded video for the mediation framework, working either as a bidding
 * source or as a waterfall source depending on isBidding(). startRequestAd reads an app key and
 * placement id from adIdVals, has PangleInitManager initialise the SDK, and the init callback
 * resets the per-request state and starts an asynchronous load. loadListener checks the loaded ad,
 * attaches the playback callbacks, reads the winning eCPM, may reject it against the floor, then
 * looks up virtual ids and fills extraReportParameter before reporting success. startShowAd plays
 * the stored ad on the UI thread, and revenue callbacks from playback go through reportAdRevenue.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.bytedance.sdk.openadsdk.api.model.PAGAdEcpmInfo;
import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel;
import com.bytedance.sdk.openadsdk.api.model.PAGRevenueInfo;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardItem;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdInteractionCallback;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdLoadCallback;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedRequest;
import com.common.common.utils.TypeUtil;
import com.jh.utils.LogUtil;
import com.jh.utils.ReportManager;
import com.jh.utils.VirIdsManager;

import config.AdPlatConfig3;
import config.AdzConfig;
import config.VirIdsConfig;
import listener.AdRequestContext;

import java.util.HashMap;

public class PangleRewardedAdapter extends VideoAdapter {
    public static final int ADPLAT_C2S_ID = 439;//C2S渠道标记
    public static final int ADPLAT_ID = 393;

    /**
     * Set only in onAdLoaded and cleared in onFinishClearCache; isLoaded and startShowAd both need
     * it non-null and ready.
     */
    private PAGRewardedAd pagRewardedAd;
    /**
     * Winning revenue of the latest load, reset to 0 when each request starts; getSDKPrice never
     * returns a negative value from it.
     */
    private double ecpm = 0;
    /**
     * Placement id of the current request, paired with the child placement in the VirIdsManager
     * lookup.
     */
    private String jhId;
    /**
     * Null until a load succeeds; setBidPlatformId and setWFPlatformId read it, so the lookup at
     * the end of onAdLoaded must run before them.
     */
    private VirIdsConfig mVirIds = null;
    private String childPlacementId;
    /**
     * Cleared when each load starts and filled only by setBidPlatformId or setWFPlatformId; the
     * getter hands back this same map, not a copy.
     */
    private volatile HashMap<String, Object> extraReportParameter = new HashMap<>();

    @Override
    public HashMap<String, Object> getExtraReportParameter() {
        return extraReportParameter;
    }

    @Override
    protected int getMediationType() {
        // The same value is also written into extraReportParameter under "isSubPlat".
        return 581;
    }

    @Override
    public double getSDKPrice() {
        // A zero or negative eCPM is reported as 0, e.g. -1.0 gives 0.
        return ecpm > 0 ? ecpm : 0;
    }

    public PangleRewardedAdapter(Context context, AdPlatConfig3 adPlatConfig, AdzConfig adzConfig, AdRequestContext adReq) {
        super(context, adPlatConfig, adzConfig, adReq);
    }

    @Override
    public boolean startRequestAd() {
        log( " 广告开始");
        // Expects "appKey,placementId"; "abc,123" gives appkey "abc" and pid "123", and any
        // further values are ignored. String.split drops trailing empty strings, so "abc," yields
        // one element and the request is refused.
        final String[] ids = adPlatConfig.adIdVals.split(",");
        if (ids.length < 2) {
            return false;
        }
        String appkey = ids[0];
        String pid = ids[1];
        log("appkey : " + appkey);
        log("pid : " + pid);
        // The casts here and in later methods require ctx to be an Activity; a finishing Activity
        // refuses the request.
        if (TextUtils.isEmpty(appkey) || TextUtils.isEmpty(pid) || ctx == null || ((Activity)ctx).isFinishing()){
            return false;
        }

        PangleInitManager.getInstance().initSDK(ctx, appkey, new BaseSdkInitManager.InitCallback() {
            @Override
            public void onInitSucceed(Object o) {
                log( "start load");
                // State is reset here, after init, rather than before it, so the values of an
                // earlier request are not carried into this load's price or reports.
                extraReportParameter.clear();
                ecpm = 0;
                jhId = pid;
                mVirIds = null;


                PAGRewardedRequest pagRewardedRequest = new PAGRewardedRequest(ctx);
                // The result arrives asynchronously in loadListener; the reports below are sent
                // without waiting for it.
                PAGRewardedAd.loadAd(pid, pagRewardedRequest, loadListener);
                // Bidding sends child and union bid-request reports; waterfall sends only the
                // union request here, and its reportRequestAd comes later from the load callbacks.
                if (isBidding()){
                    reportChildBidRequest();
                    reportUnionBidRequest();
                }else {
                    reportUnionRequest();
                }
                setRotaRequestTime();//轮询渠道请求计时
            }

            @Override
            public void onInitFail(Object o) {
                notifyRequestAdFail(-999, "init fail");
            }
        });

        // True only means init was requested. The load starts after init succeeds, and a failed
        // init is notified as a request failure.
        return true;
    }


    @Override
    public boolean isLoaded() {
        // A stored ad alone is not enough; the SDK must also report it as ready.
        return pagRewardedAd != null && pagRewardedAd.isReady();
    }

    @Override
    public void startShowAd() {
        log( " startShowAd");

        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }

        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Readiness is checked again inside the posted runnable because the ad can be
                // cleared or change state between posting and running.
                if (pagRewardedAd != null && pagRewardedAd.isReady()) {
                    log( " showVideo ");
                    pagRewardedAd.show((Activity) ctx);
                }
            }
        });

    }

    @Override
    public void onFinishClearCache() {

        log("onFinishClearCache");

        // Only the reference is dropped, after which isLoaded returns false.
        if (pagRewardedAd != null) {
            pagRewardedAd = null;
        }

    }

    private PAGRewardedAdLoadCallback loadListener = new PAGRewardedAdLoadCallback() {
        @Override
        public void onError(@NonNull PAGErrorModel pagErrorModel) {
            // Once the request has timed out, late load results are ignored so nothing is notified
            // after the adapter has given up.
            if (!isTimeOut){
                if (ctx == null || ((Activity) ctx).isFinishing()) {
                    return;
                }
                final String logMsg = (pagErrorModel != null ? " onAdLoadFailed 请求失败 code:" + pagErrorModel.getErrorCode() + " msg " +
                        pagErrorModel.getErrorMessage() : "onError");

                log(logMsg);
                // Waterfall mode records the request report before the failure; bidding mode sends
                // no request report on failure.
                if (!isBidding()){
                    reportRequestAd();
                }
                notifyRequestAdFail(pagErrorModel.getErrorCode(), pagErrorModel.getErrorMessage());
            }
        }

        @Override
        public void onAdLoaded(PAGRewardedAd ad) {
            if (!isTimeOut){
                if (ctx == null || ((Activity) ctx).isFinishing()) {
                    return;
                }
                log( " onAdLoaded ");

                // A null ad is treated as a load failure with code -999.
                if (ad == null) {
                    log( " ad is null");
                    if (!isBidding()){
                        reportRequestAd();
                    }
                    notifyRequestAdFail(-999,"ad is null");
                    return;
                }
                pagRewardedAd = ad;
                // The ad is stored and its callbacks attached before the price checks below, so
                // pagRewardedAd stays set even when those checks report a failure.
                pagRewardedAd.setAdInteractionCallback(new PAGRewardedAdInteractionCallback() {

                    @Override
                    public void onAdClicked() {
                        log( " onAdClicked");
                        notifyClickAd();
                    }

                    @Override
                    public void onAdDismissed() {
                        log( " onAdDismissed");
                        notifyCloseVideoAd();
                    }

                    @Override
                    public void onAdReturnRevenue(PAGAdEcpmInfo ecpmInfo) {
                        log( " onAdReturnRevenue " + ecpmInfo);
                        if(ecpmInfo == null){
                            return;
                        }
                        // An unparsable revenue becomes 0 and then falls back to getAdPrice();
                        // reportAdRevenue still drops the report if that price is not positive.
                        double showEcpm = TypeUtil.getDouble(ecpmInfo.getRevenue(), 0);
                        reportAdRevenue(ecpmInfo, showEcpm > 0 ? showEcpm : getAdPrice());
                    }

                    @Override
                    public void onAdShowFailed(@NonNull PAGErrorModel pagErrorModel) {
                        int code = 0;
                        String msg = "onAdShowFailed";
                        if (pagErrorModel != null){
                            code = pagErrorModel.getErrorCode();
                            msg = " onAdShowFailed " + pagErrorModel.getErrorCode() + " msg " + pagErrorModel.getErrorMessage();
                        }
                        log(msg);
                        notifyShowAdError(code, msg);
                    }

                    @Override
                    public void onAdShowed() {
                        log( " onAdShowed ");
                        notifyVideoStarted();
                    }

                    @Override
                    public void onUserEarnedReward(PAGRewardItem pagRewardItem) {
                        log( " onUserEarnedReward");

                        // A reward notifies both events, reward first, with an empty reward
                        // string.
                        notifyVideoRewarded("");
                        notifyVideoCompleted();
                    }

                    @Override
                    public void onUserEarnedRewardFail(@NonNull PAGErrorModel pagErrorModel) {
                        if (pagErrorModel != null){
                            log( " onUserEarnedRewardFail " + pagErrorModel.getErrorCode() + " msg " + pagErrorModel.getErrorMessage());
                        }
                    }
                });

                PAGRevenueInfo revenueInfo = pagRewardedAd.getPAGRevenueInfo();
                if(revenueInfo == null){
                    log( " revenueInfo is null");
                    if (!isBidding()){
                        reportRequestAd();
                    }
                    notifyRequestAdFail(-999,"revenueInfo is null");
                    return;
                }

                PAGAdEcpmInfo ecpmInfo = revenueInfo.getWinEcpm();
                if (ecpmInfo == null) {
                    log( " ecpmInfo is null");
                    if (!isBidding()){
                        reportRequestAd();
                    }
                    notifyRequestAdFail(-999,"ecpmInfo is null");
                    return;
                }else {
                    log( " onAdLoaded adSourceName " + ecpmInfo.getAdnName() + " adSourceId " + ecpmInfo.getPlacement()
                            + " ecpm " + ecpmInfo.getRevenue() + " isBiddingNetwork " + ecpmInfo.getBiddingType() + " jhID " + ecpmInfo.getAdUnit());

                    log( " onAdLoaded getCpm " + ecpmInfo.getCpm() + " getCurrency " + ecpmInfo.getCurrency() + " getAdFormat " + ecpmInfo.getAdFormat()
                            + " getPrecision " + ecpmInfo.getPrecision());
                }

                // eCPM is parsed from the revenue value; an unparsable value becomes 0.
                ecpm = TypeUtil.getDouble(ecpmInfo.getRevenue(),0);

                // Floor rejection applies only in waterfall mode and only when reqOpzRule is 777
                // and ensure is not 1; e.g. a floor of 5.0 with an eCPM of 3.2 fails here.
                if (!isBidding() && ecpm < getBidOrWfFloorPrice() && adzConfig.reqOpzRule == 777 && adPlatConfig.ensure != 1){
                    reportRequestAd();
                    notifyRequestAdFail(-999," ecpmInfo below price ");
                    return;
                }

                childPlacementId = ecpmInfo.getPlacement();
                // The virtual-id lookup must finish before the set*PlatformId calls, which read
                // mVirIds.
                mVirIds = VirIdsManager.getInstance().getPangleVirIdsByUnionId(childPlacementId, jhId);

                // Bidding passes the eCPM to both success notifications; waterfall notifies
                // success without a price.
                if (isBidding()){
                    setBidPlatformId(ecpmInfo.getAdnName());
                    notifyRequestAdSuccess(ecpm);
                    reportUnionBidRequestSuccess(ecpm);
                }else {
                    setWFPlatformId(ecpmInfo.getAdnName());
                    notifyRequestAdSuccess();
                }
            }
        }
    };
    // -------------------------- 通用方法 -------------------------
    private void log(String msg){
        // The tag carries platId and marks bidding requests as C2S, so the two modes can be told
        // apart in debug logs.
        String tag = (isBidding() ? adPlatConfig.platId + "------PangleJH C2S Video " : adPlatConfig.platId + "------PangleJH Video ");
        LogUtil.LogDByDebug(tag + msg);
    }

    /**
     * canReportData is true only when the winning source is "pangle". canReportBidding is true
     * only when virtual ids were found with bidding == 1, and the report parameters are filled
     * whenever virtual ids exist, whatever the source.
     */
    private void setBidPlatformId(String adnName){
        if (TextUtils.equals(adnName, "pangle")){
            canReportData = true;
            if (mVirIds != null){
                if (mVirIds.bidding == 1){
                    canReportBidding = true;
                }else {
                    canReportBidding = false;
                }
                extraReportParameter.put("platformId", mVirIds.platformId);
                extraReportParameter.put("adzPlat", mVirIds.adzPlat);
                extraReportParameter.put("adIdVals", mVirIds.virId);
                extraReportParameter.put("isSubPlat", getMediationType());
                extraReportParameter.put("pPlatId", adPlatConfig.platId);
            }else {
                canReportBidding = false;
            }
        }else {
            canReportData = false;
            if (mVirIds == null){
                canReportBidding = false;
            }else {
                if (mVirIds.bidding == 1){
                    canReportBidding = true;
                }else {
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

    /**
     * For a "pangle" winner the request report is always sent, with the virtual-id parameters put
     * into the map first when they exist. For any other source, canReportData is turned off and no
     * request report is sent from here.
     */
    private void setWFPlatformId(String adnName){
        if (TextUtils.equals(adnName, "pangle")){
            canReportData = true;
            if (mVirIds == null){
                reportRequestAd();
            }else {
                extraReportParameter.put("platformId", mVirIds.platformId);
                extraReportParameter.put("adzPlat", mVirIds.adzPlat);
                extraReportParameter.put("adIdVals", mVirIds.virId);
                extraReportParameter.put("isSubPlat", getMediationType());
                extraReportParameter.put("pPlatId", adPlatConfig.platId);
                reportRequestAd();
            }
        }else {
            canReportData = false;
        }
    }

    public void reportAdRevenue(final PAGAdEcpmInfo ecpmInfo, double showEcpm){
        // The negated comparison also rejects NaN, which a plain "showEcpm <= 0" test would let
        // through.
        if(ecpmInfo == null || !(showEcpm > 0)){
            return;
        }
        String mediationSdk = ecpmInfo.getAdnName();
        ReportManager.RevenueReport data = new ReportManager.RevenueReport(showEcpm , adPlatConfig.platId, adzConfig.adzCode, mediationSdk);
        data.setPrecisionTypeStr(ecpmInfo.getPrecision());
        data.setRotaMessage(adzConfig.setId, adzConfig.flowGroupId, adzConfig.rotaId);
        data.setSecond_price_max(getMaxSecondPrice());
        data.setSecond_price_backup(getMaxSecondPriceBackUp());
        fillAdQualityReportContext(data);
        ReportManager.getInstance().reportPangleAppPurchase(data);

        // The price is scaled by one million before formatting, e.g. 0.5 becomes 500000.0.
        String advPrice = TypeUtil.getString(showEcpm * 1000000);

        // reportAdvPrice is sent only when the revenue came from "pangle", while the union price
        // report is sent for every source.
        if (TextUtils.equals(mediationSdk, "pangle")){
            reportAdvPrice(advPrice, 1);
        }
        reportUnionAdvPrice(advPrice);
    }

}
