/*
 * Serves an interstitial through server-side bidding, in a fixed order: preLoadBid, onBidResult,
 * startRequestAd, startShowAd. preLoadBid blocks briefly to collect an SDK bid token and builds a
 * BidRequest with it. onBidResult stores the result and its payload as the ad markup.
 * startRequestAd loads an ad for the placement stored by preLoadBid with that markup, and the
 * listener forwards load, show, click and close events. receiveBidResult passes the win or loss
 * on, along with the result's notice URLs.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.common.common.utils.ValueUtils;
import com.jh.utils.LogUtil;
import com.vungle.ads.AdConfig;
import com.vungle.ads.BaseAd;
import com.vungle.ads.BidTokenCallback;
import com.vungle.ads.InterstitialAd;
import com.vungle.ads.InterstitialAdListener;
import com.vungle.ads.VungleAds;
import com.vungle.ads.VungleError;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import bid.BidRequest;
import bid.BidResult;
import config.AdPlatConfig;
import config.AdzConfig;
import core.AdPlatformConfig;

public class VungleS2SInterstitialAdapter extends AdapterBase2 {

    public static final int ADPLAT_S2S_ID = 790;

    private InterstitialAd mInterstitialAd;
    /**
     * Written from the token callback and read after the wait; it is never cleared, so when a
     * later token request fails, the earlier token is still used.
     */
    private String token;
    /**
     * Bid payload from onBidResult, passed to load in startRequestAd.
     */
    private String adMarkup;
    private BidResult resultBidder;
    /**
     * Stays null until preLoadBid has parsed the ids; startRequestAd uses whatever value it holds.
     */
    private String placementId = null;

    public VungleS2SInterstitialAdapter(Context context, AdPlatConfig platConfig, AdzConfig adzConfig, AdPlatformConfig platformConfig) {
        super(context, platConfig, adzConfig, platformConfig);
    }

    private void log(String msg){
        String tag =  adPlatConfig.platId +"------Vungle S2S Interstitial ";
        LogUtil.LogDByDebug(tag + msg);
    }

    @Override
    protected BidRequest preLoadBid(){//请求时调用返回获取竞价信息
        log(" preLoadBid:"+adPlatConfig.adIdVals);
        String[] ids = adPlatConfig.adIdVals.split(",");
        if(ids.length < 2){
            return null;
        }
        placementId = ids[1];
        // If the SDK is not initialized, init is started without a callback and this round gets no
        // bid request.
        if(!VungleInitManager.getInstance().isInit()){
            VungleInitManager.getInstance().initSDK(ctx, ids[0], null);
            log(" vungle s2s not init");
            return null;
        }
        // The latch turns the asynchronous token call into a wait of at most 150 ms. The timeout
        // result is ignored, so a late token simply leaves token as it was.
        CountDownLatch latch = new CountDownLatch(1);
        log("getBidToken");
        VungleAds.getBiddingToken(com.common.common.UserAppHelper.getApplication().getApplicationContext(), new BidTokenCallback() {
            @Override
            public void onBidTokenCollected(@NonNull String bidToken) {
                log("onBidTokenCollected "+bidToken);
                token =bidToken;
                latch.countDown();
            }
            @Override
            public void onBidTokenError(@NonNull String errorMsg) {
                log("onBidTokenError "+errorMsg);
                latch.countDown();
            }
        });
        try {
            log("latch await");
            latch.await(150, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            log("latch await exception "+e.toString());
            // Restores the interrupt flag that await cleared, so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
            return null;
        }

        if (TextUtils.isEmpty(token)){
            log("preLoadBid token null");
            return null;
        }

        BidRequest bidRequest = new BidRequest().setAppId(ids[0]).setPlacementId(placementId)
                .setPlatId(ValueUtils.intToString(7))
                .setAdzTag(ValueUtils.intToString(adPlatConfig.platId))
                .setInstl(1)
                .setToken(token)
                .setzKey(adzConfig.adzCode)
                .setAdzType(adzConfig.adzType);

        // The floor is sent unless the custom param equals "0"; a missing key gives null, which is
        // not "0", so the floor is sent.
        boolean s2sReturnFloorPrice = !TextUtils.equals(adzConfig.customParams.get("s2s_return_floor_price"), "0");
        if(s2sReturnFloorPrice){
            bidRequest.setS2s_return_floor_price(s2sReturnFloorPrice);
            bidRequest.setBidFloor(getConfigAdPrice());
            bidRequest.setBidFloorCur("USD");
        }

        return bidRequest;
    }

    @Override
    public void onBidResult(BidResult resultBidder){//竞价结果回调
        log(" onBidResult");
        this.resultBidder = resultBidder;
        // The payload is kept as the markup that startRequestAd loads.
        adMarkup = resultBidder.getPayLoad();

        notifyBidPrice(resultBidder.getPrice());
    }

    @Override
    public boolean startRequestAd() {
        log("广告开始 ");

        // Each request creates a new ad object, which replaces any earlier one.
        mInterstitialAd = new InterstitialAd(ctx, placementId, new AdConfig());
        mInterstitialAd.setAdListener(mInterstitialAdListener);
        mInterstitialAd.load(adMarkup);

        return true;
    }

    @Override
    public boolean isLoaded() {
        return mInterstitialAd != null && mInterstitialAd.canPlayAd();
    }

    @Override
    public void startShowAd() {
        log(" startShowAd");

        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }

        ((Activity)ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isLoaded()) {
                    mInterstitialAd.play(ctx);
                }
            }
        });
    }

    @Override
    public void onFinishClearCache(){
        log(" onFinishClearCache");
    }

    @Override
    public void requestTimeOut(){
        log(" requestTimeOut");
    }

    @Override
    public void receiveBidResult(boolean isWin, double price, String idfa, Map<String, Object> ext) {
        // Win or loss notices go out only when a bid result has been received, using its win and
        // loss URLs.
        super.receiveBidResult(isWin, price, idfa, ext);
        if(resultBidder == null){
            return;
        }
        notifyDisplayWinner(isWin, resultBidder.getNurl(), resultBidder.getLurl(), price, idfa);
    }

    private InterstitialAdListener mInterstitialAdListener = new InterstitialAdListener(){

        @Override
        public void onAdClicked(@NonNull BaseAd baseAd) {
            log("onAdClicked ");
            notifyClickAd();
        }

        @Override
        public void onAdEnd(@NonNull BaseAd baseAd) {
            log("onAdEnd ");
            notifyCloseAd();
        }

        @Override
        public void onAdFailedToLoad(@NonNull BaseAd baseAd, @NonNull VungleError adError) {
            String adErrorMsg = adError.getErrorMessage();
            log("onAdFailedToLoad "+adErrorMsg);
            notifyRequestAdFail(adError.getCode(), adErrorMsg);
        }

        @Override
        public void onAdFailedToPlay(@NonNull BaseAd baseAd, @NonNull VungleError adError) {
            String adErrorMsg = adError.getErrorMessage();
            log("onAdFailedToPlay "+adErrorMsg);
            notifyShowAdError(adError.getCode(), adErrorMsg);
            // A play failure is also reported as a close, so whatever waits on the close is
            // released.
            notifyCloseAd();
        }

        @Override
        public void onAdImpression(@NonNull BaseAd baseAd) {
            log("onAdImpression ");
            notifyShowAd();
        }

        @Override
        public void onAdLeftApplication(@NonNull BaseAd baseAd) {

        }

        @Override
        public void onAdLoaded(@NonNull BaseAd baseAd) {
            log("onAdLoaded ");
            // Falls back to an empty creative id when baseAd is null.
            setCreativeId(baseAd!=null? baseAd.getCreativeId() : "");
            notifyRequestAdSuccess();
        }

        @Override
        public void onAdStart(@NonNull BaseAd baseAd) {
        }
    };
}
