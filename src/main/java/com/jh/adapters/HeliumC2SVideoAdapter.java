/*
 * A rewarded video adapter that loads a Chartboost Helium rewarded ad from an app id, signature
 * and placement id in the platform config. It reports a bid price when the ad is cached.
 * startRequestAd checks the ids and the activity, starts SDK init if needed, reports child bid
 * requests and then loads. onAdCached turns the winning bid into a price, looks up virtual ids for
 * the winning partner and rewrites adPlatConfig with them. isLoaded, getParentId and getSubPlat
 * depend on the state that callback sets, and show and destroy run on the UI thread.
 */
package com.jh.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chartboost.heliumsdk.ad.HeliumFullscreenAdListener;
import com.chartboost.heliumsdk.ad.HeliumRewardedAd;
import com.chartboost.heliumsdk.domain.ChartboostMediationAdException;
import com.common.common.utils.TypeUtil;

import gson.config.bean.local.VirIds;

import java.util.List;
import java.util.Map;

public class HeliumC2SVideoAdapter extends BaseVideoAdapter{ 

	/**
	 * The partner id from the winning bid; it stays empty until an ad is cached.
	 */
	private String mPartnerName = "";
	/**
	 * Virtual ids for the winning partner. Null means no mapping was found, which makes
	 * getParentId and getSubPlat return 0.
	 */
	private config.VirIdsConfig mVirIds = null;

	  private HeliumRewardedAd mHeliumRewardedAd;
	
	/**
	 * Set true in onAdCached and reset to false at each new request; isLoaded returns it.
	 */
	private boolean isLoad = false;
	
	public HeliumC2SVideoAdapter(Context context, config.VideoAdzConfig adzConfig, config.AdPlatConfig adPlatConfig, listener.VideoAdListener listener) {
		super(context, adzConfig, adPlatConfig, listener);
	}
		
	@Override
	public boolean isLoaded() {
		return isLoad;
	}

	@Override
	public boolean startRequestAd() {
		log(" 广告开始");
		// The reset keeps isLoaded false until onAdCached fires for this request.
		isLoad = false;
		String[] siteIDs = adPlatConfig.adIdVals.split(",");
		// At least three comma-separated values are needed: app id, signature and placement id.
		// Any extra values are ignored.
		if(siteIDs.length < 3){
			return false;
		}
		String appId = siteIDs[0];
		String appSignature = siteIDs[1];
		String pid = siteIDs[2];


		log("appid : " + appId);
		log("appSignature : " + appSignature);
		log(" pid : " + pid);


		if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appSignature) || TextUtils.isEmpty(pid)) {
			return false;
		}
		if(ctx == null || ((Activity)ctx).isFinishing()){
			return false;
		}
		// SDK init is started and this attempt returns false. A later request loads once
		// isHeliumInit reports true.
		if (!HeliumInitManager.getInstance().isHeliumInit()){
			HeliumInitManager.getInstance().initHeliumSDK(ctx,appId,appSignature);
			return false;
		}

		mHeliumRewardedAd = new HeliumRewardedAd(ctx, pid,  new HeliumFullscreenAdListener () {
			@Override
			public void onAdCached(@NonNull String placementName, @NonNull String loadId, @NonNull Map<String, String> winningBidInfo, @Nullable ChartboostMediationAdException e) {
				log("onAdCache placementName: " + placementName + " heliumAdError: " +e);
				double price = TypeUtil.toDouble(winningBidInfo.get("price"));
				// The winning price is divided by 1000 before being reported; for example, a price
				// of 2500 gives 2.5.
				double ecpm = price / 1000;
				log("didReceiveWinningBid ecpm: " + ecpm);
				// The auction-id becomes the creative id after passing through TypeUtil.getString
				// with an empty default.
				String auction_id  = winningBidInfo.get("auction-id");
				auction_id = TypeUtil.getString(auction_id,"");
				log(" creativeId:" + auction_id);
				setCreativeId(auction_id);
				mPartnerName = winningBidInfo.get("partner_id");
				mPartnerName = TypeUtil.getString(mPartnerName,"");

				// Virtual ids are looked up by the winning partner name under platform 128. A null
				// result leaves adPlatConfig unchanged.
				mVirIds = utils.VirIdsManager.getInstance().getVirIdsByName(adzConfig, mPartnerName, ADPLAT_C2S_ID);



				log("mPartnerName "+mPartnerName);
				log("mVirIds"+mVirIds);
				isLoad = true;
				// setBidPlatformId runs before notifyRequestAdSuccess, so the partner's platId,
				// adzPlat and ad id are in place when success is reported and in later log tags.
				setBidPlatformId();
				notifyRequestAdSuccess(ecpm);
			}

			@Override
			public void onAdClicked(@NonNull String placementName) {
				log("onAdClick placementName: " + placementName);
				notifyClickAd();
			}

			@Override
			public void onAdClosed(@NonNull String placementName, @Nullable ChartboostMediationAdException e) {
				log("onAdClose placementName: " +placementName+" heliumAdError: "+e);
				notifyCloseVideoAd();
			}

			@Override
			public void onAdImpressionRecorded(@NonNull String placementName) {
				log(" onImpressionRecorded");
			}

			@Override
			public void onAdRewarded(@NonNull String placementName) {
				log("onAdReward placementName: " + placementName);
				// A reward is reported twice, first as rewarded with an empty string and then as
				// completed, in that order.
				notifyVideoRewarded("");
				notifyVideoCompleted();
			}

			@Override
			public void onAdShown(@NonNull String placementName, @Nullable ChartboostMediationAdException e) {
				log( " onAdShown");
				notifyVideoStarted();
			}
		  });
		  // Bid requests for the configured child virtual ids are reported before the load starts.
		  reportChildBidRequest();
		  mHeliumRewardedAd.load();

		return true;
	}


	private void setBidPlatformId(){
		if(mVirIds != null){
			adPlatConfig.platId = mVirIds.platformId;
			adPlatConfig.adzPlat = mVirIds.adzPlat;
			adPlatConfig.adIdVals = mVirIds.virId;
		}
	}
	
	@Override
	public void startShowAd() {
		log(" showAd ");
		if(ctx == null || ((Activity)ctx).isFinishing()){
			return;
		}
		((Activity)ctx).runOnUiThread(new Runnable() {  
            @Override  
            public void run() {
        		// Does nothing if the ad was never created or has already been destroyed.
        		if(mHeliumRewardedAd != null){
					mHeliumRewardedAd.show();
        		}
           }  
       });
	}

	@Override
	public void onFinishClearCache() {
		log(" onFinishClearCache");
		
		((Activity)ctx).runOnUiThread(new Runnable() {  
            @Override  
            public void run() {
        		// The ad is destroyed on the UI thread and its reference cleared, so a later
        		// startShowAd does nothing.
        		if(mHeliumRewardedAd != null){
					mHeliumRewardedAd.destroy();
              	 	mHeliumRewardedAd = null;
        		}
           }  
       });
		
	}

	@Override
	public void onPause() {
		log(" onPause");
	}

	@Override
	public void onResume() {
		log(" onResume");
	}

	@Override
	public int getParentId() {
		// Returns the C2S platform id only when the winning partner mapped to virtual ids;
		// otherwise it returns 0.
		if(mVirIds == null){
			return 0;
		}
		return ADPLAT_C2S_ID;
	}
	
	@Override
	public int getSubPlat() {
		if(mVirIds == null){
			return 0;
		}
		// The sub-platform is fixed at 73, the same value passed to reportBidPriceRequest.
		return 73;
	}

	public static final int ADPLAT_C2S_ID = 128;

	private void log(String text){
		String tag = adPlatConfig.platId + "------Helium C2S Video ";
		utils.LogUtil.LogDByDebug(tag + text);
	}

	public void reportChildBidRequest(){

		List<VirIds> admobPlatVirIds = adPlatConfig.admobPlatVirIds;
		if(admobPlatVirIds != null && !admobPlatVirIds.isEmpty()){
			for(VirIds ids : admobPlatVirIds){
				// Each child virtual id is reported with sub-platform 73 and parent 128; a null or
				// empty list reports nothing.
				reportBidPriceRequest(ids.getPlatformId(),ids.getAdzPlat(),ids.getVirId(),73,ADPLAT_C2S_ID);
			}
		}
	}

	/**
	 * Only logs the timeout; isLoad and the pending Helium ad are left as they are.
	 */
	@Override
	 public void requestTimeOut() {
		 log(" requestTimeOut");
	 }
}
