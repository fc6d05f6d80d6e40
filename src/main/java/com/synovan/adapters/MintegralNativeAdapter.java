/*
 * Loads one native ad through the SDK handler, downloads the campaign's main image with Volley,
 * and builds title, image, description and call-to-action views into a NativeAdContainer.
 * startRequestAd checks the comma-separated config and SDK initialization, then loadNatGameAd
 * creates the handler on the UI thread. The load listener stores campaign and natGameAdContainer
 * and reports success only after the image arrives. The expected order is request, then success,
 * then startShowAd, which renders the container and registers it with the handler.
 * onFinishClearCache destroys the container and cancels any pending image download.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleySingleton;
import com.android.volley.toolbox.ImageRequest;
import com.common.common.UserApp;
import com.common.common.utils.DensityUtils;
import com.jh.utils.LogUtil;
import com.jh.view.NativeAdContainer;
import com.mbridge.msdk.out.Campaign;
import com.mbridge.msdk.out.Frame;
import com.mbridge.msdk.out.MBNativeHandler;
import com.mbridge.msdk.out.NativeListener;
import com.mbridge.msdk.widget.MBAdChoice;

import config.AdCallbackParams;
import config.AdzConfig;
import listener.AdLoadListener2;

import java.util.List;
import java.util.Map;

public class MintegralNativeAdapter extends BaseNativeAdapter {
	/**
	 * Indices into the comma-separated adIdVals string; ONLINE_CONFIG_SIZE is the minimum entry
	 * count, so "a,b" is rejected while "a,b,c,d" is accepted and its extra entry ignored.
	 */
	private final static int ONLINE_CONFIG_APPID = 0;
	private final static int ONLINE_CONFIG_APPKEY = 1;
	private final static int ONLINE_CONFIG_UNITID = 2;
	private final static int ONLINE_CONFIG_SIZE = 3;

	/**
	 * Pending image download for the loaded campaign, kept so onFinishClearCache can cancel it.
	 */
	private ImageRequest mMediaRequest;
	private NativeAdContainer natGameAdContainer = null;
	/**
	 * First campaign of the last load, shared by the image callback, startShowAd and registerView.
	 */
	private Campaign campaign;
	private VolleySingleton mSingleton;
	private static final String TAG = "------Mintegral Native ad ";
	public final static int ADPLAT_ID = 821;
	private MBNativeHandler mMBNativeHandler;

	public MintegralNativeAdapter(RelativeLayout rootView, Context ctx,
			AdCallbackParams adCallbackParams, AdzConfig adzConfig, AdLoadListener2 listener) {
		super(rootView, ctx, adCallbackParams, adzConfig, listener);
	}

	@Override
	public boolean startRequestAd() {
		log(" 广告开始 ");
		// split drops trailing empty strings, so "id,key," yields two entries and fails the size
		// check below.
		String[] adIdVals = adPlatConfig.adIdVals.split(",");
		int lenSize = adIdVals.length;
		String appid = "";
		String appKey = "";
		String unitId = "";
		if (lenSize < ONLINE_CONFIG_SIZE) {
			return false;
		} else {
			appid = adIdVals[ONLINE_CONFIG_APPID];
			appKey = adIdVals[ONLINE_CONFIG_APPKEY];
			unitId = adIdVals[ONLINE_CONFIG_UNITID];
		}
		log(" unitid: " + unitId);

		// An empty app id or unit id, for example from ",key,unit", fails the request.
		if (TextUtils.isEmpty(appid) || TextUtils.isEmpty(unitId)) {
			return false;
		}
		if (ctx == null || ((Activity) ctx).isFinishing()) {
			return false;
		}

		// When the SDK is not yet initialized, initialization is started with the full config
		// string and this attempt returns false rather than waiting; loading is left to a later
		// request.
		if (!MintegralInitManager.getInstance().isInit()) {
			MintegralInitManager.getInstance().initSDK(ctx, adPlatConfig.adIdVals, null);
			return false;
		}

		loadNatGameAd(unitId);
		return true;
	}
	/**
	 * The handler is kept in mMBNativeHandler because the load callback reads its creative id and
	 * startShowAd needs it for registerView.
	 */
	private void loadNatGameAd(final String unitId) {
		log("loadNatGameAd");
		((Activity) ctx).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Map<String, Object> properties = MBNativeHandler.getNativeProperties("", unitId);
				// One ad per load, matching onAdLoaded's use of only the first list element.
				properties.put("ad_num", 1);
				properties.put("videoSupport", true);
				mMBNativeHandler = new MBNativeHandler(properties, ctx);
				mMBNativeHandler.setAdListener(mNativeAdListener);
				mMBNativeHandler.load();
			}
		});

	}
	private NativeListener.NativeAdListener mNativeAdListener = new NativeListener.NativeAdListener() {

		@Override
		public void onAdLoadError(String message){
			log("onAdLoadError: "+message);
			notifyRequestAdFail(-999, message);
		}

		@Override
		public void onAdLoaded(List<Campaign> mList, int template) {
			log("onAdLoaded");
			if (mList == null || mList.isEmpty()) {
				String err = "素材加载错误";
				log(err);
				notifyRequestAdFail(-999, err);
				return;
			}
			// Only the first campaign is used; one without an app name or an image URL counts as a
			// failed load.
			campaign = mList.get(0);
			if (campaign == null || TextUtils.isEmpty(campaign.getAppName())) {
				String err = "素材加载错误";
				log(err);
				notifyRequestAdFail(-999, err);
				return;
			}
			if (TextUtils.isEmpty(campaign.getImageUrl())) {
				String err = "url is null";
				notifyRequestAdFail(-999, err);
				return;
			}

			String title = campaign.getAppName();
			final String description = campaign.getAppDesc();
			String cta = campaign.getAdCall();
			// A null call-to-action falls back to a fixed label; an empty string is kept as it is.
			if(cta == null){
				cta = "look";
			}
			if (mMBNativeHandler != null) {
				String creativeId = mMBNativeHandler.getCreativeIdWithUnitId();
				log("creativeId:"+creativeId);
				setCreativeId(creativeId);
			}
			if (ctx == null || ((Activity) ctx).isFinishing()) {
				return;
			}
			TextView titleTextView = new TextView(ctx);
			titleTextView.setText(title);
			TextView ctaButton = new TextView(ctx);
			ctaButton.setText(cta);

			// Without the app-wide request queue the image cannot be fetched, so the request fails
			// here.
			mSingleton = VolleySingleton.getInstance(UserApp.curApp());
			if (mSingleton == null) {
				notifyRequestAdFail(-999,"onRenderFail");
				return;
			}
			// The image is decoded as RGB_565 and sized to a box 15% of the screen width on each
			// side, e.g. 162 by 162 px on a 1080 px wide screen.
			mMediaRequest = new ImageRequest(campaign.getImageUrl(), new Response.Listener<Bitmap>() {
				@Override
				public void onResponse(Bitmap bitmap) {
					log(" onResponse " + bitmap);
					// A response arriving after the timeout, or once the activity is finishing,
					// becomes a failure instead of a late success.
					if (isTimeOut) {
						notifyRequestAdFail(-999," error ");
						return;
					}
					if (ctx == null || ((Activity) ctx).isFinishing()) {
						notifyRequestAdFail(-999," error ");
						return;
					}
					if(bitmap == null || campaign == null){
						notifyRequestAdFail(-999," error ");
						return;
					}
					ImageView imageView = new ImageView(ctx);
					imageView.setScaleType(ImageView.ScaleType.FIT_XY);
					imageView.setImageBitmap(bitmap);

					MBAdChoice adChoiceLayout = new MBAdChoice(ctx);
					adChoiceLayout.setCampaign(campaign);
					// 设置广告描述
					TextView descriptionTextView = null;
					// Left null when the campaign has no description, so the container is built
					// without that view.
					if(!TextUtils.isEmpty(description)){
						descriptionTextView = new TextView(ctx);
						descriptionTextView.setText(description);
					}
					RelativeLayout bannerView  = new RelativeLayout(ctx);
					natGameAdContainer = new NativeAdContainer.Builder()
							.setNativeAdLayout(bannerView)
							.setTitleView(titleTextView)
							.setImageView(imageView)
							.setDescView(descriptionTextView)
							.setActionView(ctaButton)
							.setDelayAddCloseButton(true)
							.build();

					// Success is reported only here, after the image is ready, so
					// natGameAdContainer is set whenever success has been notified.
					notifyRequestAdSuccess();
				}
			}, (int) (DensityUtils.getScreenWidth(ctx) * 0.15),(int) (DensityUtils.getScreenWidth(ctx) * 0.15), ImageView.ScaleType.FIT_XY,
					Bitmap.Config.RGB_565,new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					log(" error " + error);
					notifyRequestAdFail(-999,"onRenderFail");
				}
			} ) {

				@Override
				public String getBizName() {
					return "";
				}
			};

			mSingleton.addToRequestQueue(mMediaRequest);

		}

		@Override
		public void onLoggingImpression(int adsourceType){
			log("onLoggingImpression");
			notifyShowAd();
		}

		@Override
		public void onAdClick(Campaign campaign) {
			log("onAdClick");
			notifyClickAd();
		}

		@Override
		public void onAdFramesLoaded(List<Frame> arg0) {
			log("onAdFramesLoaded");
		}

	};

	@Override
	public void startShowAd(final NativeAdContainer.NativeAdRenderParams params) {
		log(" startShowAd ");
		if (ctx == null || ((Activity) ctx).isFinishing()) {
			return;
		}
		((Activity) ctx).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Nothing happens if no ad has loaded; registerView runs only after rendering
				// succeeds, so the handler gets the laid-out ad view.
				if (mMBNativeHandler != null && campaign != null && natGameAdContainer!=null) {
					natGameAdContainer.render((Activity) ctx,params, new NativeAdContainer.NativeAdRenderListener(){
						@Override
						public void onRenderSuccess(NativeAdContainer.Builder adsRenderBuilder) {
							mMBNativeHandler.registerView(natGameAdContainer.builder.getNativeAdLayout(), campaign);
						}

						@Override
						public void onRenderFailure() {
							log(" onRenderFailure ");
							notifyShowAdError(-999," onRenderFailure ");
						}

						@Override
						public void close() {
							log(" close ");
							// Closing clears the container and any pending image request before
							// the close is reported.
							onFinishClearCache();
							notifyCloseAd();
						}
					},rootView);
				}
			}
		});

	}
	@Override
	public void onFinishClearCache() {
		// Cleanup runs on the UI thread because the container holds views; it is skipped once the
		// activity is finishing.
		if (ctx == null || ((Activity) ctx).isFinishing()) {
			return;
		}
		((Activity) ctx).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(natGameAdContainer != null){
					natGameAdContainer.destory();
				}
				if (mMediaRequest != null) {
					mMediaRequest.cancel();
				}
			}
		});
	}

	private void log(String msg) {
		LogUtil.LogDByDebug(adPlatConfig.platId + TAG + msg);
	}
}
