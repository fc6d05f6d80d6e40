/*
 * Requests a 320x50 banner through the SDK, prices it from the winning eCPM info, sets reporting
 * flags by ad source name, and shows the banner centered in a 50dp-high container. startRequestAd
 * resets the per-request state (extraReportParameter, ecpm, jhId, mVirIds) before loading.
 * loadListener then fills pagBannerAd, ecpm, childPlacementId and mVirIds and follows either the
 * bidding or the waterfall path, while the interaction callback forwards show, click and revenue
 * events. getSDKPrice and getExtraReportParameter expose that state to the base class, and
 * onFinishClearCache drops the listener and destroys the ad.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdInteractionCallback;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdLoadCallback;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerRequest;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerSize;
import com.bytedance.sdk.openadsdk.api.model.PAGAdEcpmInfo;
import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel;
import com.bytedance.sdk.openadsdk.api.model.PAGRevenueInfo;

import com.common.common.utils.DensityUtils;
import com.common.common.utils.ValueUtils;
import com.jh.utils.LogUtil;
import com.jh.utils.ReportManager;
import com.jh.utils.VirIdManager;

import config.AdPlatConfig2;
import config.AdzConfig;
import config.VirIdInfo;
import listener.AdCallback;

import java.util.HashMap;

public class PangleBannerAdapter extends BaseBannerAdapter {
	public final static int ADPLAT_ID = 393;
	public final static int ADPLAT_C2S_ID = 439;
	private PAGBannerAd pagBannerAd;
	private View bannerView;
	private String childPlacementId;
	private String jhId;
	/**
	 * Revenue read from the winning eCPM info on load; 0 means no usable price.
	 */
	private double ecpm=0;
	/**
	 * Mapping looked up from the child placement and slot id; null means no mapping, which changes
	 * how setBidPlatformId and setWFPlatformId set the report flags.
	 */
	private VirIdInfo mVirIds = null;
	/**
	 * Cleared at each request and filled only when a mapping is found; returned directly by
	 * getExtraReportParameter.
	 */
	private volatile HashMap<String,Object> extraReportParameter = new HashMap<>();

	public PangleBannerAdapter(ViewGroup viewGroup, Context context, AdPlatConfig2 platConfig, AdzConfig adzConfig, AdCallback adCallback) {
		super(viewGroup, context, platConfig, adzConfig, adCallback);
	}

	@Override
	public boolean isCacheRequest() {
		return false;
	}

	@Override
	protected int getMediationType() {
		return 581;
	}

	@Override
	public boolean startRequestAd() {
		log(" 广告开始");
		String[] adIdVals = adPlatConfig.adIdVals.split(",");
		// Needs at least "appId,slotId"; further entries are ignored.
		if (adIdVals.length < 2) {
			return false;
		}
		String appId = adIdVals[0];
		String slotId = adIdVals[1];
		log("appkey : "+appId);
		log("pid : "+slotId);
		if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(slotId) || null == ctx || ((Activity)ctx).isFinishing()) {
			return false;
		}
		// If the SDK is not initialized, initialization is started and this attempt returns false.
		if (!PangleInitManager.getInstance().isInit()) {
			PangleInitManager.getInstance().initSDK(ctx,appId,null);
			return false;
		}
		log("start load");
		// Per-request state is reset before loading so values from a previous ad do not carry into
		// this ad's price or reports.
		extraReportParameter.clear();
		ecpm = 0;
		jhId = slotId;
		mVirIds = null;
		PAGBannerSize bannerSize = new PAGBannerSize(320, 50);
		PAGBannerRequest request = new PAGBannerRequest(ctx,bannerSize);
		PAGBannerAd.loadAd(slotId, request,loadListener);
        // Bidding reports both bid requests now; waterfall reports the request here and its
        // outcome from the load callbacks.
        if (isBidding()){
			reportChildBidRequest();
			reportUnionBidRequest();
		}else {
			reportUnionRequest();
		}
		setRotaRequestTime();
		return true;
	}

	@Override
	public void startShowAd() {
		log(" startShowAd ");
		if(ctx == null || ((Activity)ctx).isFinishing()){
			return;
		}
		((Activity)ctx).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The banner goes into a new container of content width and 50dp height, centered;
				// it is first detached from any old parent, because addView throws for a view that
				// already has a parent.
				ViewGroup viewGroup = new RelativeLayout(ctx);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DensityUtils.dip2px(ctx, 50f));
				layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				if(pagBannerAd != null){
					bannerView = pagBannerAd.getBannerView();
					if (bannerView == null) {
						return;
					}
					ViewGroup adContainer = (ViewGroup) bannerView.getParent();
					if (adContainer != null) {
						adContainer.removeView(bannerView);
					}
					viewGroup.addView(bannerView, layoutParams);
					addAdView(viewGroup);
				}
			}
		});
	}

	@Override
	public double getSDKPrice() {
		// Negative values and NaN both yield 0, since p>0 is false for NaN.
		double p = ecpm;
		if (p>0){
			return p;
		}else {
			return 0;
		}
	}
	@Override
	public HashMap<String, Object> getExtraReportParameter() {
		return extraReportParameter;
	}

	@Override
	public void onFinishClearCache() {
		// Releases the load listener and the banner; nulling pagBannerAd makes a later startShowAd
		// add nothing.
		if (loadListener != null){
			loadListener = null;
		}
		if (pagBannerAd != null){
			pagBannerAd.destroy();
			pagBannerAd = null;
		}
	}
	/**
	 * banner广告监听器
	 */
	private PAGBannerAdLoadCallback loadListener = new PAGBannerAdLoadCallback(){

		@Override
		public void onError(@NonNull PAGErrorModel errorModel) {
			String msg = " onAdLoadFailed 请求失败 code:"+errorModel.getErrorCode()
					+" msg "+errorModel.getErrorMessage();
			log(msg);
			// In waterfall mode the failed request is reported before the failure notification;
			// bidding mode skips this.
			if (!isBidding()){
				reportRequestAd();
			}
			notifyRequestAdFail(errorModel.getErrorCode(),errorModel.getErrorMessage());
		}

		@Override
		public void onAdLoaded(PAGBannerAd pagBannerAd) {
			log(" onAdLoaded ");
			if (pagBannerAd == null) {
				log(" ad is null");
				if (!isBidding()){
					reportRequestAd();
				}
				notifyRequestAdFail(-999,"ad is null");
				return;
			}
			// Interaction callbacks are attached before the pricing checks so show, click and
			// revenue events are forwarded once the banner is displayed.
			PangleBannerAdapter.this.pagBannerAd = pagBannerAd;
			PangleBannerAdapter.this.pagBannerAd.setAdInteractionCallback(new PAGBannerAdInteractionCallback() {
				@Override
				public void onAdDismissed() {
					log(" onAdDismissed ");
				}

				@Override
				public void onAdShowed() {
					log(" onAdShowed ");
					notifyShowAd();
				}

				@Override
				public void onAdClicked() {
					log(" onAdClicked ");
					notifyClickAd();
				}

				@Override
				public void onAdShowFailed(@NonNull PAGErrorModel errorModel) {
					int code = 0;
					String msg = "onAdShowFailed";
					if (errorModel != null){
						code = errorModel.getErrorCode();
						msg = " onAdShowFailed "+errorModel.getErrorCode()
								+" msg "+errorModel.getErrorMessage();
					}
					log(msg);
					notifyShowAdError(code,msg);
				}

				@Override
				public void onAdReturnRevenue(PAGAdEcpmInfo pagAdEcpmInfo) {
					log(" onAdReturnRevenue "+pagAdEcpmInfo);
					if (pagAdEcpmInfo == null){
						return;
					}
					double price = ValueUtils.toDouble(pagAdEcpmInfo.getRevenue(),0);
					// When the converted revenue is not positive, the configured ad price is used
					// instead.
					if (!(price > 0)){
						price = getAdPrice();
					}
					reportAdRevenue(pagAdEcpmInfo,price);
				}
			});
			// A loaded ad without revenue info or a winning eCPM is treated as a failed load,
			// since its price and ad source name are needed below.
			PAGRevenueInfo revenueInfo = PangleBannerAdapter.this.pagBannerAd.getPAGRevenueInfo();
			if(revenueInfo == null){
				log(" revenueInfo is null");
				if (!isBidding()){
					reportRequestAd();
				}
				notifyRequestAdFail(-999,"revenueInfo is null");
				return;
			}
			PAGAdEcpmInfo ecpmInfo = revenueInfo.getWinEcpm();
			if (ecpmInfo == null){
				log(" ecpmInfo is null");
				if (!isBidding()){
					reportRequestAd();
				}
				notifyRequestAdFail(-999,"ecpmInfo is null");
				return;
			}
			String msg = " onAdLoaded adSourceName "+ecpmInfo.getAdnName()+" adSourceId "+ecpmInfo.getPlacement()+" ecpm "+ecpmInfo.getRevenue()
					+" isBiddingNetwork "+ecpmInfo.getBiddingType()
					+" jhID "+ecpmInfo.getAdUnit();
			log(msg);
			msg = " onAdLoaded getCpm "+ecpmInfo.getCpm()+" getCurrency "+ecpmInfo.getCurrency()
					+" getAdFormat "+ecpmInfo.getAdFormat()+" getPrecision "+ecpmInfo.getPrecision();
			log(msg);
			// mVirIds must be set here, before setBidPlatformId or setWFPlatformId read it.
			childPlacementId = ecpmInfo.getPlacement();
			mVirIds = VirIdManager.getInstance().getPangleVirIdsByUnionId(childPlacementId,jhId);
			ecpm = ValueUtils.toDouble(ecpmInfo.getRevenue() ,0);
			// Bidding reports success together with ecpm and reports the bid result; waterfall
			// reports success without a price.
			if (isBidding()){
				setBidPlatformId(ecpmInfo.getAdnName());
				notifyRequestAdSuccess(ecpm);
				reportUnionBidRequestSuccess(ecpm);
			}else {
				setWFPlatformId(ecpmInfo.getAdnName());
				notifyRequestAdSuccess();
			}
		}
	};

	/**
	 * Source name exactly "pangle" enables data reporting, any other disables it. With a mapping,
	 * bidding reporting follows its bidding flag (1 enables) and the mapping ids go into
	 * extraReportParameter; without one, bidding reporting stays as it was for "pangle" and is
	 * turned off otherwise.
	 */
	private void setBidPlatformId(String adSourceName){
		if (TextUtils.equals(adSourceName,"pangle")){
			if (mVirIds == null){
				canReportData = true;
			}else {
				canReportData = true;
				canReportBidding = mVirIds.bidding == 1;
				extraReportParameter.put("platformId", mVirIds.platformId);
				extraReportParameter.put("adzPlat", mVirIds.adzPlat);
				extraReportParameter.put("adIdVals", mVirIds.virId);
				extraReportParameter.put("isSubPlat", getMediationType());
				extraReportParameter.put("pPlatId", adPlatConfig.platId);
			}
		}else {
			canReportData = false;
			if (mVirIds == null){
				canReportBidding = false;
			}else {
				canReportBidding = mVirIds.bidding == 1;
				extraReportParameter.put("platformId", mVirIds.platformId);
				extraReportParameter.put("adzPlat", mVirIds.adzPlat);
				extraReportParameter.put("adIdVals", mVirIds.virId);
				extraReportParameter.put("isSubPlat", getMediationType());
				extraReportParameter.put("pPlatId", adPlatConfig.platId);
			}
		}
	}
	/**
	 * Only a "pangle" source enables data reporting and sends the request report, adding mapping
	 * ids when a mapping exists; any other source disables data reporting and reports nothing
	 * here.
	 */
	private void setWFPlatformId(String adSourceName){
		if (TextUtils.equals(adSourceName,"pangle")){
			if (mVirIds == null){
				canReportData = true;
				reportRequestAd();
			}else {
				canReportData = true;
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
	public void reportAdRevenue(PAGAdEcpmInfo ecpmInfo, double price){
		// Nothing is reported unless price is positive; NaN also fails this check.
		if (ecpmInfo == null || !(price > 0)){
			return;
		}
		String adSourceName = ecpmInfo.getAdnName();
		ReportManager.RevenueReport report = new ReportManager.RevenueReport(price, adPlatConfig.platId,adzConfig.adzCode,adSourceName);
		report.setPrecisionTypeStr(ecpmInfo.getPrecision());
		report.setRotaMessage(adzConfig.setId,adzConfig.flowGroupId,adzConfig.rotaId);
		report.setSecond_price_max(getMaxSecondPrice());
		report.setSecond_price_backup(getMaxSecondPriceBackUp());
		ReportManager.getInstance().reportPangleAppPurchase(report);
		// The price is scaled by one million before conversion, e.g. 0.0025 becomes 2500.
		String advPrice = ValueUtils.doubleToString(price * 1000000);
		// The advertiser price is reported only for "pangle" sources; the union report is sent for
		// every source.
		if (TextUtils.equals(adSourceName,"pangle")){
			reportAdvPrice(advPrice,1);
		}
		reportUnionAdvPrice(advPrice);
	}
	private void log(String msg) {
		String platId = adPlatConfig.platId + "";
		String tag = "------PangleJH Banner ";
		// The log tag distinguishes bidding from waterfall requests.
		if (isBidding()){
			tag = "------PangleJH C2S Banner ";
		}
		LogUtil.LogDByDebug(platId + tag + msg);
	}
}
