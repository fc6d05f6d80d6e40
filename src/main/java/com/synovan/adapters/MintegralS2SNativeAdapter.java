/*
 * Serves a Mintegral native ad won through server-side bidding, in stages that share the handler,
 * bid payload and campaign fields. preLoadBid builds a bid request from the comma-separated ids
 * and the buyer token, and onBidResult stores the returned payload and price. receiveBidResult
 * passes the win or loss URLs on once the auction is settled. startRequestAd then creates the
 * native handler on the UI thread and loads it with the stored payload. The listener takes the
 * first campaign, downloads its image with Volley and builds a NativeAdContainer before reporting
 * success. startShowAd renders that container and registers it with the handler, and closing it
 * releases the handler.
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
import com.common.common.utils.ValueUtils;
import com.jh.utils.LogUtil;
import com.jh.view.NativeAdContainer;
import com.mbridge.msdk.mbbid.out.BidManager;
import com.mbridge.msdk.out.Campaign;
import com.mbridge.msdk.out.Frame;
import com.mbridge.msdk.out.MBBidNativeHandler;
import com.mbridge.msdk.out.NativeListener;
import com.mbridge.msdk.widget.MBAdChoice;

import java.util.List;
import java.util.Map;

import bid.BidRequest;
import bid.BidResult;
import config.AdCallbackParams;
import config.AdzConfig;
import listener.AdLoadListener2;

public class MintegralS2SNativeAdapter extends BaseNativeAdapter {

    /**
     * Constant id 136 for this S2S adapter; note that the bid request itself sends platform id 15
     * and uses the configured platId as its tag.
     */
    public static final int ADPLAT_S2S_ID = 136;

    private MBBidNativeHandler mMBNativeHandler;
    private Campaign campaign = null;
    private String mAppid;
    private String mUnitid;///广告位id
    private NativeAdContainer natGameAdContainer = null;
    private VolleySingleton mSingleton;
    private ImageRequest mMediaRequest;
    /**
     * Set by onBidResult. Its payload feeds bidLoad and its win and loss URLs feed
     * receiveBidResult, which does nothing while this field is null.
     */
    private BidResult resultBidder;
    private String mPayload;


    public MintegralS2SNativeAdapter(RelativeLayout rootView, Context ctx, AdCallbackParams adCallbackParams,
                                     AdzConfig adzConfig, AdLoadListener2 adLoadListener) {
        super(rootView, ctx, adCallbackParams, adzConfig, adLoadListener);
    }

    /**
     * Each message is prefixed with the configured platId, so logs from different platform configs
     * can be told apart.
     */
    private void log(String msg){
        String tag = adPlatConfig.platId+"------Mintegral S2S Native ad ";
        LogUtil.LogDByDebug(tag+ msg);
    }

    @Override
    public void onBidResult(BidResult bidder) {
        log(" onBidResult");
        resultBidder = bidder;
        // Assumes a non-null bidder; the payload is kept for startRequestAd and the price is
        // passed on before any load is attempted.
        mPayload = resultBidder.getPayLoad();
        notifyBidPrice(resultBidder.getPrice());
        log(" onBidResult mPayload "+mPayload);
    }

    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache");
        // The cleanup runs on the UI thread, where the handler was created; ctx must be an
        // Activity or the cast throws.
        if (ctx == null) {
            return;
        }
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mMediaRequest != null) {
                    mMediaRequest.cancel();
                }
                if (mMBNativeHandler != null) {
                    // After release the handler no longer holds this adapter's listener.
                    mMBNativeHandler.bidRelease();
                    mMBNativeHandler.setAdListener(null);
                }
            }
        });
    }

    @Override
    protected BidRequest preLoadBid() {
        log(" preLoadBid");
        // adIdVals is expected as appid,appkey,unitid, so for "a,b,c" the app id is a and the unit
        // id is c; fewer than three parts means no bid.
        String[] ids = adPlatConfig.adIdVals.split(",");
        if (ids.length < 3) {
            return null;
        }
        mAppid = ids[0];
        mUnitid = ids[2];
        if (TextUtils.isEmpty(mUnitid)) {
            return null;
        }
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return null;
        }
        // SDK not ready yet: start its init and skip this bid
        if (!MintegralInitManager.getInstance().isInit()) {
            MintegralInitManager.getInstance().initSDK(ctx, adPlatConfig.adIdVals, null);
            return null;
        }
        // The buyer id from Mintegral's BidManager is sent as the request token.
        String buyerid = BidManager.getBuyerUid(ctx);
        log(" preLoadBid buyerid "+buyerid);
        // Uses platform id 15, the configured platId as tag, instl 0 for a non-interstitial slot,
        // and the zone code and type from adzConfig.
        return new BidRequest().setAppId(mAppid).setPlacementId(mUnitid).setPlatId(ValueUtils.intToString(15)).
                setAdzTag(ValueUtils.intToString(adPlatConfig.platId)).
                setInstl(0).//(0,非插屏)(1,插屏)
                setToken(buyerid).
                        setSdkVer("MAL_17.1.61").setzKey(adzConfig.adzCode).setAdzType(adzConfig.adzType);
    }

    @Override
    public void receiveBidResult(boolean win, double price, String loseReason, Map<String, Object> extra) {
        // The base class handles the result first; the win or loss URLs are reported only if a bid
        // result was received.
        super.receiveBidResult(win, price, loseReason, extra);
        if (resultBidder == null) {
            return;
        }
        notifyDisplayWinner(win, resultBidder.getNurl(), resultBidder.getLurl(), price, loseReason);
    }

    @Override
    public boolean startRequestAd() {
        log(" 广告开始");
        // Parses the same appid,appkey,unitid layout as preLoadBid, but here an empty app id also
        // rejects the request.
        String[] ids = adPlatConfig.adIdVals.split(",");
        if (ids.length < 3) {
            return false;
        }
        final String appid = ids[0];
        final String appkey = ids[1];
        final String unitid = ids[2];
        log(" unitid: "+unitid);

        if (TextUtils.isEmpty(appid) || TextUtils.isEmpty(unitid)) {
            return false;
        }

        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }

        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Requests a single ad with video allowed, which is why onAdLoaded reads only the
                // first campaign.
                Map<String, Object> properties = MBBidNativeHandler.getNativeProperties("", unitid);
                properties.put("ad_num", 1);

                // 支持 videoSupport 属性设置
                properties.put("videoSupport", true);

                //传入context
                mMBNativeHandler = new MBBidNativeHandler(properties, ctx);

                //设置广告监听
                mMBNativeHandler.setAdListener(mNativeAdListener);
                if (mMBNativeHandler != null) {
                    // bidLoad runs only when onBidResult has stored a non-empty payload; otherwise
                    // the handler is created but nothing loads.
                    if (!TextUtils.isEmpty(mPayload)){
                        mMBNativeHandler.bidLoad(mPayload);
                    }

                }
            }
        });
        return true;
    }

    @Override
    public void startShowAd(final NativeAdContainer.NativeAdRenderParams renderParams) {
        log(" startShowAd ");
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Rendering needs the handler, the loaded campaign and the container built after
                // the image download; if any of them is missing, nothing happens and no error is
                // reported.
                if (mMBNativeHandler != null && campaign != null && natGameAdContainer != null) {
                    natGameAdContainer.render((Activity) ctx, renderParams, new NativeAdContainer.NativeAdRenderListener() {

                        @Override
                        public void onRenderSuccess(NativeAdContainer.Builder builder) {

                            // Ties the rendered layout to the campaign through the handler;
                            // impressions and clicks then come back through mNativeAdListener.
                            mMBNativeHandler.registerView(natGameAdContainer.builder.
                                    getNativeAdLayout(), campaign);
                        }

                        @Override
                        public void onRenderFailure() {
                            log(" onRenderFailure ");
                            notifyShowAdError(-999, " onRenderFailure ");
                        }

                        @Override
                        public void close() {
                            log(" close ");
                            // Cleanup runs before notifyCloseAd, so the image request is cancelled
                            // and the handler released by the time the close is reported.
                            onFinishClearCache();
                            notifyCloseAd();
                        }
                    }, rootView);

                }
            }
        });
    }


    private NativeListener.NativeAdListener mNativeAdListener = new NativeListener.NativeAdListener() {
        @Override
        public void onAdLoaded(List<Campaign> list, int i) {
            log("onAdLoaded");
            // A result that arrives after the request has timed out fails the request, as does a
            // null or empty list.
            if (list == null || list.isEmpty() || isTimeOut) {
                log("素材加载错误");
                notifyRequestAdFail(-999, "素材加载错误");
                return;
            }

            campaign = list.get(0);

            // A campaign with no app name fails the request, because the title view is built from
            // that name.
            if (campaign == null || TextUtils.isEmpty(campaign.getAppName())) {
                log("素材加载错误");
                notifyRequestAdFail(-999, "素材加载错误");
                return;
            }

            String url = campaign.getImageUrl();
            if (TextUtils.isEmpty(url)) {
                notifyRequestAdFail(-999, "url is null");
                return;
            }

            String title = campaign.getAppName();
            String desc = campaign.getAppDesc();
            // A missing call-to-action falls back to the text "look".
            String adCall = campaign.getAdCall() == null ? "look" : campaign.getAdCall();

            if (mMBNativeHandler != null) {

                String creativeId = mMBNativeHandler.getCreativeIdWithUnitId();
                log("creativeId:" + creativeId);
                setCreativeId(creativeId);
            }

            // With no live Activity the views cannot be built, and the method returns without
            // reporting success or failure.
            if (ctx == null || ((Activity) ctx).isFinishing()) {
                return;
            }
            TextView netNativeTitle = new TextView(ctx);
            netNativeTitle.setText(title);

            TextView netAction = new TextView(ctx);
            netAction.setText(adCall);

            mSingleton = VolleySingleton.getInstance(UserApp.curApp());
            if (mSingleton != null) {
                // Success is reported only after the image has downloaded, so the ad is not
                // offered before its media is ready.
                mMediaRequest = new ImageRequest(campaign.getImageUrl(), new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        log(" onResponse " + response);
                        // A timeout, a null or finishing Activity, a null bitmap or a null
                        // campaign at response time each fail the request.
                        if (isTimeOut || ctx == null || ((Activity) ctx).isFinishing() || response == null || campaign == null) {
                            notifyRequestAdFail(-999, " error ");
                            return;
                        }
                        ImageView mediaImage = new ImageView(ctx);
                        mediaImage.setScaleType(ImageView.ScaleType.FIT_XY);
                        mediaImage.setImageBitmap(response);

                        MBAdChoice adChoice = new MBAdChoice(ctx);
                        adChoice.setCampaign(campaign);

                        TextView netNativeDesc = null;
                        // The description view is optional and stays null when the campaign has no
                        // description.
                        if (!TextUtils.isEmpty(desc)) {
                            netNativeDesc = new TextView(ctx);
                            netNativeDesc.setText(desc);
                        }

                        RelativeLayout nativeLayout = new RelativeLayout(ctx);

                        // This is the container that startShowAd renders. It is assigned before
                        // notifyRequestAdSuccess, so a show that follows success finds it.
                        natGameAdContainer = new NativeAdContainer.Builder()
                                .setNativeAdLayout(nativeLayout)
                                .setTitleView(netNativeTitle)
                                .setImageView(mediaImage)
                                .setDescView(netNativeDesc)
                                .setActionView(netAction)
                                .setDelayAddCloseButton(true)
                                .build();
                        notifyRequestAdSuccess();

                    }
                }, (int) (DensityUtils.getScreenWidth(ctx) * 0.15), (int) (DensityUtils.getScreenWidth(ctx) * 0.15),
                        ImageView.ScaleType.FIT_XY, Bitmap.Config.RGB_565, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        log(" error " + error);
                        notifyRequestAdFail(-999, "onRenderFail");
                    }
                }) {
                    @Override
                    public String getBizName() {
                        return "";
                    }
                };

                mSingleton.addToRequestQueue(mMediaRequest);
            } else {
                // Without a Volley queue the image cannot be fetched, so the load fails.
                notifyRequestAdFail(-999, "onRenderFail");
            }
        }

        @Override
        public void onLoggingImpression(int i) {
            log("onLoggingImpression");
            // The ad is reported as shown on the SDK's impression callback, not when rendering
            // succeeds.
            notifyShowAd();
        }

        @Override
        public void onAdLoadError(String message) {
            log("onAdLoadError: " + message);
            notifyRequestAdFail(-999, message);
        }

        @Override
        public void onAdClick(Campaign campaign) {
            log("onAdClick");
            notifyClickAd();
        }

        @Override
        public void onAdFramesLoaded(List<Frame> list) {
            // Frame loads are only logged; this adapter works from the campaigns given to
            // onAdLoaded.
            log("onAdFramesLoaded");
        }
    };
}
