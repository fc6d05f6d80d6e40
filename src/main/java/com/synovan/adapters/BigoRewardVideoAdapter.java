/*
 * Loads and shows a rewarded video through the Bigo SDK, either as a plain request or as a
 * client-side bid when isBidding() is true. startRequestAd reads the app id and slot id from the
 * config and initialises the SDK. Only after initialisation succeeds does it build a loader bound
 * to the shared adLoadListener. That listener stores the loaded ad, connects its interaction
 * callbacks to the base class notify methods, and reports success, with a bid price when bidding.
 * startShowAd, isLoaded and receiveBidResult then work on the stored ad until onFinishClearCache
 * destroys it.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.jh.utils.LogUtil;

import java.util.Map;

import f3.AdPlatConfig3;
import f3.AdzConfig;
import h3.AdRequestContext;
import sg.bigo.ads.api.AdBid;
import sg.bigo.ads.api.AdError;
import sg.bigo.ads.api.AdLoadListener;
import sg.bigo.ads.api.RewardAdInteractionListener;
import sg.bigo.ads.api.RewardVideoAd;
import sg.bigo.ads.api.RewardVideoAdLoader;
import sg.bigo.ads.api.RewardVideoAdRequest;

/**
 * 激励视频广告
 */
public class BigoRewardVideoAdapter extends AdapterBase {
    /**
     * Set only by a successful load; null before any load and after onFinishClearCache.
     */
    private RewardVideoAd mRewardVideoAd;
    public static final int ADPLAT_ID = 154;
    public static final int ADPLAT_C2S_ID = 224;

    public BigoRewardVideoAdapter(Context context, AdPlatConfig3 cfg,
                                  AdzConfig adzConfig, AdRequestContext adRequestContext) {
        super(context, cfg,adzConfig, adRequestContext);
    }

    private void log(String msg) {
        LogUtil.LogDByDebug((isBidding() ? adPlatConfig.platId+ "------Bigo C2S Video " :
                adPlatConfig.platId+"------Bigo Video ") + msg);
    }

    @Override
    public boolean startRequestAd() {
        log(" startRequestAd 广告开始");

        final String appId;
        final String slotId;

        // adIdVals holds comma-separated values, app id first and slot id second; for example
        // "a1,s9" gives app id "a1" and slot "s9", while a single value returns false before any
        // SDK call.
        String[] split = adPlatConfig.adIdVals.split(",");
        if (split.length >= 2) {
            appId = split[0];
            slotId = split[1];
        } else {
            return false;
        }

        log( "pid : " + slotId);
        if (TextUtils.isEmpty(appId) || slotId == null) {
            return false;
        }
        // ctx is cast to Activity, so a finishing activity stops the request before
        // initialisation.
        if (null == ctx || ((Activity) ctx).isFinishing()) {
            return false;
        }


        // Returning true only means the request was started; the outcome arrives later through
        // adLoadListener once initialisation succeeds.
        BigoInitManager.getInstance().initSDK(ctx, appId, new BaseSdkInitManager.InitCallback() {
            @Override
            public void onInitSucceed(Object o) {
                RewardVideoAdRequest slotRequest = new RewardVideoAdRequest.Builder()
                        .withSlotId(slotId)
                        .build();

                RewardVideoAdLoader adLoader = new RewardVideoAdLoader.Builder()
                        .withAdLoadListener(adLoadListener)
                        .build();
                adLoader.loadAd(slotRequest);
            }

            @Override
            public void onInitFail(Object o) {

            }
        });
        return true;
    }




    @Override
    public void startShowAd() {
        log(" startShowAd");
        
        if (null == ctx || ((Activity) ctx).isFinishing()) {
            return;
        }
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (mRewardVideoAd != null && !mRewardVideoAd.isExpired()) {
                    mRewardVideoAd.show((Activity) ctx);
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
        return mRewardVideoAd != null && !mRewardVideoAd.isExpired();
    }

    @Override
    public void onFinishClearCache() {
        // Destroys the SDK ad and drops the reference so isLoaded reports false afterwards.
        if(mRewardVideoAd != null) {
            mRewardVideoAd.destroy();
            mRewardVideoAd = null;
        }

    }

    @Override
    public void requestTimeOut() {
        log( " requestTimeOut");
        finish();
    }

    /**
     * Shared by every loader this adapter builds; results that arrive after a timeout, or while
     * the activity is finishing, are ignored so nothing is reported late.
     */
    AdLoadListener<RewardVideoAd> adLoadListener = new AdLoadListener<RewardVideoAd>() {
        @Override
        public void onError(@NonNull AdError adError) {
            log("onError : " + adError.getMessage());
            if (isTimeOut) {
                return;
            }
            if (null == ctx || ((Activity) ctx).isFinishing()) {
                return;
            }
            notifyRequestAdFail(adError.getCode(), adError.getMessage());
        }

        @Override
        public void onAdLoaded(@NonNull RewardVideoAd rewardVideoAd) {
            if (isTimeOut) {
                return;
            }
            if (null == ctx || ((Activity) ctx).isFinishing()) {
                return;
            }

            if(rewardVideoAd == null){
                notifyRequestAdFail(-999, "RewardVideoAd null");
                return;
            }

            mRewardVideoAd = rewardVideoAd;

            String creativeId = mRewardVideoAd.getCreativeId();
            log("creativeId:" + creativeId);
            setCreativeId(creativeId);
            // Interaction callbacks are attached before success is reported, so events from
            // showing reach the base class.
            mRewardVideoAd.setAdInteractionListener(new RewardAdInteractionListener() {
                @Override
                public void onAdImpression() {
                    log("onAdImpression");
                    notifyVideoStarted();

                }

                @Override
                public void onAdClicked() {
                    log("onAdClicked");
                    notifyClickAd();

                }

                @Override
                public void onAdOpened() {
                    log("onAdOpened");

                }

                @Override
                public void onAdRewarded() {
                    log("onAdRewarded");
                    notifyVideoCompleted();
                    notifyVideoRewarded("");

                }

                @Override
                public void onAdClosed() {
                    log("onAdClosed");
                    notifyCloseVideoAd();

                }

                @Override
                public void onAdError(@NonNull AdError adError) {
                    log("onAdError : " + adError.getMessage());
                    notifyShowAdError(adError.getCode(), adError.getMessage());

                }
            });
            if (isBidding()) {

                // The bid price is divided by 1000 before reporting, e.g. 2500 becomes 2.5; a
                // missing bid or a price of zero or less fails the request instead.
                if(mRewardVideoAd.getBid() != null && mRewardVideoAd.getBid().getPrice() > 0) {
                    //c2s获取自己的竞价价格
                    double price = mRewardVideoAd.getBid().getPrice();
                    notifyRequestAdSuccess(price / 1000.0);
                }else{
                    notifyRequestAdFail(-999, "bidding price null");
                }
            } else {
                //普通流程
                notifyRequestAdSuccess();
            }
        }
    };

    @Override
    public void receiveBidResult(boolean win, double price, String firstPrice, Map<String, Object> extInfo) {
        super.receiveBidResult(win, price, firstPrice, extInfo);
        //竞价结果回传
        if (isBidding() && mRewardVideoAd != null && mRewardVideoAd.getBid() != null) {
            AdBid bid = mRewardVideoAd.getBid();
            if (win) {
                bid.notifyWin(0, "");
            } else {
                bid.notifyLoss(price * 1000, "", 101);
            }
        }
    }
}
