/*
 * A banner adapter that loads an AppLovin banner for the first configured id and places it in the
 * base adapter's root view. startRequestAd checks the id and the activity and starts SDK init if
 * needed. loadAd then builds the view and its click, display and load listeners on the UI thread,
 * and triggers loading through an async task. Load results go to the base notify methods unless
 * the request already timed out or the activity is finishing. startShowBannerAd later attaches the
 * view, and onFinishClearCache detaches and destroys it.
 */
package com.jh.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.common.common.utils.DisplayUtil;

public class AppLovinBannerAdapter extends BaseBannerAdapter {

	/**
	 * Created in loadAd on the UI thread and nulled by onFinishClearCache; most later uses check
	 * it for null.
	 */
	private AppLovinAdView bannerView;
	
	public AppLovinBannerAdapter(ViewGroup parentView, Context context,
			config.BannerAdzConfig adzConfig, config.AdPlatConfig adPlatConfig,
			listener.BannerAdListener adListener) {
		super(parentView, context, adzConfig, adPlatConfig, adListener);
	}

	@Override
	public boolean startRequestAd() {
		// Only the first comma-separated value is used. An empty adIdVals splits to one empty
		// string, which the isEmpty check below catches. A string of only commas, such as ",",
		// splits to an empty array and is caught here.
		String[] siteIDs = adPlatConfig.adIdVals.split(",");
		if(siteIDs.length < 1){
			return false;
		}
		mPid = siteIDs[0];
		log("广告开始 pid : " + mPid);
		
		if(TextUtils.isEmpty(mPid)){
			return false;
		}

		// ctx is used as an Activity throughout; a null context or a finishing activity ends the
		// request with false.
		if(ctx == null || ((Activity)ctx).isFinishing()){
			return false;
		}
		
		// When the SDK is not yet initialized, init is started with an empty key and this attempt
		// returns false. A later request can load once isInit reports true.
		if(!AppLovinInitManager.getInstance().isInit()){
			AppLovinInitManager.getInstance().initSDK(ctx, "", null);
			return false;
		}
		
		loadAd();
		return true;
	}
	
	private void loadAd() {
		((Activity)ctx).runOnUiThread(new Runnable() { 
		    @Override  
		    public void run() {
				// The view is built on the UI thread, using the pid saved in startRequestAd.
				bannerView = new AppLovinAdView(AppLovinAdSize.BANNER, mPid, ctx);
				
				bannerView.setAdClickListener(new AppLovinAdClickListener() {
					
					@Override
					public void adClicked(AppLovinAd ad) {
						log( "adClicked");
						notifyClickAd();
					}
				});
				
				bannerView. setAdDisplayListener(new AppLovinAdDisplayListener() {
					
					@Override
					public void adHidden(AppLovinAd ad) {
						log( "adHidden");
					}
					
					@Override
					public void adDisplayed(AppLovinAd ad) {
						log( "adDisplayed");
						notifyShowAd();
					}
				});
				
				bannerView.setAdLoadListener(new AppLovinAdLoadListener() {
					

					@Override
					public void adReceived(AppLovinAd ad) {
						// Callbacks that arrive after the base timeout are dropped, so an
						// abandoned request reports neither success nor failure.
						if(isTimeOut){
							return;
						}
						
						if(ctx == null || ((Activity)ctx).isFinishing()){
							return;
						}
						
						log( "adReceived");
						notifyRequestAdSuccess();
					}
					
					@Override
					public void failedToReceiveAd(int errorCode) {
						if(isTimeOut){
							return;
						}
						
						if(ctx == null || ((Activity)ctx).isFinishing()){
							return;
						}
						
						log( "failedToReceiveAd:"+errorCode);
						notifyRequestAdFail(String.valueOf(errorCode));
						((Activity)ctx).runOnUiThread(new Runnable() {  
			                @Override  
			                public void run() {
			                    if (bannerView != null && bannerView.getParent() != null) {
			                        ((ViewGroup) bannerView.getParent()).removeView(bannerView);
			                    }
			               }  
			           });
					}
				});

			    // A failure is reported and loading stops.
			    if(rootView == null){
			    	notifyRequestAdFail("rootView为空了");
			    	return;
			    }
			    
				// The null check covers the case where onFinishClearCache cleared bannerView
				// before this task runs.
				utils.AsyncTaskManager.getInstance().startAsyncTask(new Runnable() {
					@Override
					public void run() {
						if(bannerView != null){
							bannerView.loadNextAd();
						}
					}
				});
              }  
          });	
	}

	@Override
	public void startShowBannerAd() {
		log( " startShowBannerAd ");
		if(ctx == null || ((Activity)ctx).isFinishing()){
			return;
		}
		((Activity)ctx).runOnUiThread(new Runnable() {  
            @Override  
            public void run() {
                if (rootView!=null&&bannerView!=null) {
                    // Width is fixed at 320dp and height follows AppLovin's banner height. Both
                    // are converted to pixels and the banner is centred horizontally.
                    int widthDP = 320;
                    //用来设置大小
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DisplayUtil.
							dpToPx(com.common.common.ContextHolder.getContext(), widthDP),
							DisplayUtil.dpToPx(com.common.common.ContextHolder.getContext(), AppLovinAdSize.BANNER.getHeight()));
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    // Clearing rootView first means this banner is the only child shown there.
                    rootView.removeAllViews();
                    rootView.addView(bannerView, params);
                }
           }  
        }); 
		
	}

	@Override
	public void onFinishClearCache() {
		// The view is detached from its parent first, then its load listener is unset and it is
		// destroyed. Nulling bannerView turns later pause, resume and show calls into no-ops.
		if (bannerView != null && bannerView.getParent() != null) {
			((ViewGroup) bannerView.getParent()).removeView(bannerView);
		}
		
		if (bannerView != null) {
			bannerView.setAdLoadListener(null);
			bannerView.destroy();
			bannerView = null;
		}
	}

	@Override
	public void onPause() {
		if (bannerView != null) {
			bannerView.pause();
		}
	}

	@Override
	public void onResume() {
		if (bannerView != null) {
			bannerView.resume();
		}
	}
	
    
	public static final int ADPLAT_ID = 657;
	
	public static final int ADPLAT_ID2 = 658;
	
	public static final int ADPLAT_ID3 = 659;
	
	/**
	 * Each log line is tagged with the current platId, read at call time.
	 */
	private void log(String text) {
		String tag = adPlatConfig.platId + "------Applovin Banner ";
		utils.LogUtil.LogDByDebug( tag + text);
	}

	/**
	 * The ad id taken from the first config value in startRequestAd; loadAd reads it when building
	 * the view.
	 */
	private String mPid;

}
