/*
 * Connects a server-to-server Moloco native bid to a banner slot that renders the native assets
 * into a view. preLoadBid initializes the SDK on its first call; on later calls it waits briefly
 * for a bid token and turns it into a BidRequest. onBidResult stores the returned payload and
 * price, and receiveBidResult records the auction outcome, holding a win notice back until
 * display. startRequestAd creates a NativeAd and loads the payload, adLoadListener renders the
 * assets into a cached NativeBannerView, and startShowAd attaches that view, sends the held win
 * notice and then reports the impression to the SDK. The fields nativeAd, mPayload, mediationInfo
 * and the pending-win fields are shared by these steps, so they rely on this order of calls.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.common.common.utils.DensityUtils;
import com.common.common.utils.ValueUtils;
import com.jh.utils.LogUtil;
import com.jh.view.NativeBannerView;
import com.moloco.sdk.publisher.AdLoad;
import com.moloco.sdk.publisher.MediationInfo;
import com.moloco.sdk.publisher.Moloco;
import com.moloco.sdk.publisher.MolocoAd;
import com.moloco.sdk.publisher.MolocoAdError;
import com.moloco.sdk.publisher.MolocoBidTokenListener;
import com.moloco.sdk.publisher.NativeAd;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import bid.BidRequest;
import bid.BidResult;
import executor.ThreadPoolUtil;
import config.AdPlatConfig2;
import config.AdzConfig;
import listener.AdCallback;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import network.HttpUtil;

public class MolocoNativeBanner extends BaseBannerAdapter {
    public static final int ADPLAT_S2S_ID = 416;
    /**
     * Written only by the bid-token callback when it reports no error, and read by preLoadBid
     * after the latch wait.
     */
    private String token;
    private BidResult resultBidder;
    private NativeAd nativeAd;
    private NativeBannerView cacheNativeBannerView;
    /**
     * Bid payload from onBidResult; startRequestAd will not create an ad while it is empty, and it
     * is handed unchanged to nativeAd.load.
     */
    private String mPayload;
    /**
     * Built in preLoadBid and reused by startRequestAd, so createNativeAd gets null here unless
     * preLoadBid has run first.
     */
    private MediationInfo mediationInfo;


    /**
     * These four fields carry a win from receiveBidResult to display; winNoticeSent keeps the
     * notice to one send per bid result, and onBidResult resets all four.
     */
    private String pendingWinNurl;
    private double pendingWinWinnerPrice;
    private boolean hasPendingWinNotice;
    private boolean winNoticeSent;

    private  void log(String msg) {
        String tag = adPlatConfig.platId + "------Moloco S2S NativeBanner ";
        LogUtil.LogDByDebug(tag + msg);

    }

    public MolocoNativeBanner(ViewGroup viewGroup, Context context, AdPlatConfig2 adPlatConfig, AdzConfig adzConfig, AdCallback adCallback) {
        super(viewGroup, context, adPlatConfig, adzConfig, adCallback);
    }

    // Sends the deferred win notice once, right before the ad is shown
    private void notifyBidWinBeforeShow() {
        // Nothing is sent when there is no recorded win, or when this bid's notice has already
        // gone out.
        if (winNoticeSent || !hasPendingWinNotice) {
            return;
        }
        // The values are copied to locals and the fields are cleared, with winNoticeSent set,
        // before the notify call, so a second show of the same bid sends nothing.
        String nurl = pendingWinNurl;
        double winPrice = pendingWinWinnerPrice;
        pendingWinNurl = null;
        pendingWinWinnerPrice = 0D;
        hasPendingWinNotice = false;
        winNoticeSent = true;
        // A win passes no loss URL and no second-price value, which is why both are null.
        notifyDisplayWinner(true, nurl, null, winPrice, null);
    }

    @Override
    public void onBidResult(BidResult result) {
        log( " onBidResult");
        // A new bid result starts a new auction, so a held or already-sent notice from the
        // previous bid must not block or leak into this one.
        pendingWinNurl = null;
        pendingWinWinnerPrice = 0D;
        hasPendingWinNotice = false;
        winNoticeSent = false;
        resultBidder = result;
        mPayload = result.getPayLoad();
        // The bid price goes to the base class before the payload is used, so the auction can
        // weigh this bid.
        notifyBidPrice(resultBidder.getPrice());
        log( " onBidResult mPayload "+mPayload);
    }


    @Override
    public void onFinishClearCache() {
        log( "onFinishClearCache");
        if (interactionListener != null) {
            interactionListener = null;
        }
        if (adLoadListener != null) {
            adLoadListener = null;
        }
        // The native ad is destroyed before the reference is dropped; the rendered view is only
        // dereferenced, not removed from its parent.
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
        if (cacheNativeBannerView != null) {
            cacheNativeBannerView = null;
        }
    }


    @Override
    protected BidRequest preLoadBid() {

        log( " preLoadBid");
        // adIdVals is expected as "appId,adUnitId"; fewer than two parts or an empty part gives no
        // bid request.
        String[] split = adPlatConfig.adIdVals.split(",");

        if (split.length < 2) {
            log( "参数配置错误 ");
            return null;
        }

        String appId = split[0];
        String adUnitId = split[1];
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(adUnitId)) {
            return null;
        }

        mediationInfo = new MediationInfo("Adv");
        // The first call only starts SDK init and returns null, so no bid is made that round;
        // bidding begins on a later call once isInit reports true.
        if (!MolocoSdkManager.getInstance().isInit()) {
            MolocoSdkManager.getInstance().setMediationInfo(mediationInfo);
            MolocoSdkManager.getInstance().initSDK(ctx, appId, null);
            return null;
        }

        // The latch turns the asynchronous token callback into a blocking wait on the calling
        // thread, and the callback counts down on error as well as on success.
        CountDownLatch countDownLatch = new CountDownLatch(1);
        log( "Moloco getBidToken");
        Moloco.getBidToken(mediationInfo,ctx, new MolocoBidTokenListener() {
            @Override
            public void onBidTokenResult(@NonNull String bidToken, @Nullable MolocoAdError.ErrorType errorType) {
                if (errorType != null) {
                    log("onBidTokenResult errorCode " + errorType.getErrorCode() + " msg " + errorType.getDescription());
                } else {
                    token = bidToken;
                }
                if (countDownLatch != null) {
                    countDownLatch.countDown();
                }
            }
        });
        try {
            log( "latch await");
            // The wait comes from the ad zone's custom parameter "moloco_token_wait_time", with
            // 150 as the fallback passed to parseInt, and is read as milliseconds.
            int customTime = ValueUtils.parseInt(adzConfig.customParams.get("moloco_token_wait_time"), 150);
            // The await result is ignored, so after a timeout the code goes on with whatever value
            // token holds at that moment.
            countDownLatch.await(customTime, TimeUnit.MILLISECONDS);
        }catch (InterruptedException e){
            log( "latch await exception "+e.toString());
            // The interrupt flag is restored so callers up the stack can still see the
            // interruption, and no request is built.
            Thread.currentThread().interrupt();
            return null;
        }

        if (TextUtils.isEmpty(token)) {
            return null;
        }else{
            // The request carries the raw adIdVals and this adapter's platId as the adz tag, plus
            // the token, zone code and zone type the bidder needs.
            return new BidRequest()
                    .setAppId(appId)
                    .setPlacementId(adUnitId)
                    .setIdVal(adPlatConfig.adIdVals)
                    .setPlatId(ValueUtils.intToString(168))
                    .setAdzTag(ValueUtils.intToString(adPlatConfig.platId))
                    .setInstl(0)
                    .setMaterialType(2)
                    .setToken(token)
                    .setzKey(adzConfig.adzCode)
                    .setAdzType(adzConfig.adzType);
        }


    }

    @Override
    public void receiveBidResult(boolean isWin, double price, String p2, Map<String, Object> loss) {
        log( " receiveBidResult "+isWin+" price "+price);
        // The base class is told the outcome first; the notice URLs below are handled only when a
        // bid result exists.
        super.receiveBidResult(isWin, price, p2, loss);
        if (resultBidder == null)
            return;

        String nurl = resultBidder.getNurl();
        String lurl = resultBidder.getLurl();
        // The macro in the win URL is replaced with the price times 1000, so a price of 1.25
        // becomes 1250 before doubleToString formats it.
        if (!TextUtils.isEmpty(nurl) && nurl.contains("${AUCTION_MINIMUM_BID_TO_WIN}")) {
            String minBidToWin = ValueUtils.doubleToString(price * 1000, "");
            nurl = nurl.replace("${AUCTION_MINIMUM_BID_TO_WIN}", minBidToWin);
        }

        // A loss clears any held win and reports at once with the loss URL. A win is only stored,
        // and repeated wins are ignored until the next onBidResult.
        if (!isWin) {
            pendingWinNurl = null;
            pendingWinWinnerPrice = 0D;
            hasPendingWinNotice = false;
            notifyDisplayWinner(false, nurl, lurl, price, p2);
        } else if (!winNoticeSent && !hasPendingWinNotice) {
            // the win notice is sent when the ad is shown
            pendingWinNurl = nurl;
            pendingWinWinnerPrice = price;
            hasPendingWinNotice = true;
        }
    }


    /**
     * Success does not use the molocoAd argument; it reads the nativeAd field that startRequestAd
     * set before calling load.
     */
    AdLoad.Listener adLoadListener = new AdLoad.Listener() {

        @Override
        public void onAdLoadFailed(@NonNull MolocoAdError molocoAdError) {
            log( "onLoadFailed: "+molocoAdError.getErrorType().getErrorCode()+" "+molocoAdError.getDescription());
            // The SDK's error-type code and description are passed straight through as the failure
            // code and message.
            notifyRequestAdFail(molocoAdError.getErrorType().getErrorCode(),molocoAdError.getDescription());
        }

        @Override
        public void onAdLoadSuccess(@NonNull MolocoAd molocoAd) {
            log( "onLoadSuccessed");

            if (nativeAd == null) {
                log( "nativeAd null");
                notifyRequestAdFail(-999, "nativeAd null");
                return;
            }

            // Missing ad or assets both fail with code -999, so the slot does not wait for a
            // render that cannot happen.
            NativeAd.Assets assets = nativeAd.getAssets();
            if (assets == null) {
                log( "assets null");
                notifyRequestAdFail(-999, "assets null");
                return;
            }

            ((Activity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Rendering builds views, so it is posted to the UI thread, which needs ctx to
                    // be an Activity; success or failure is reported later from the render
                    // callback.
                    renderBannerView(assets);
                }
            });


        }
    };


    NativeAd.InteractionListener interactionListener = new NativeAd.InteractionListener() {

        @Override
        public void onGeneralClickHandled() {

            log( "onGeneralClickHandled" );
            notifyClickAd();
        }

        @Override
        public void onImpressionHandled() {

            log( "onImpressionHandled" );
            // The show is reported to the base class from the SDK impression callback, not from
            // startShowAd.
            notifyShowAd();

            // The billing URL is requested on the thread pool, with 1000 as the timeout argument,
            // so the network call stays off the callback thread.
            if (resultBidder != null) {
                String burl = resultBidder.getBurl();
                if (!TextUtils.isEmpty(burl)) {
                    ThreadPoolUtil.runOnThreadPool(new Runnable() {
                        @Override
                        public void run() {
                            // The URL is read again inside the task from resultBidder, which a
                            // newer bid result may have replaced by then.
                            String burl = resultBidder.getBurl();
                            if (!TextUtils.isEmpty(burl)) {
                                HttpUtil.requestUrl(burl, 1000);
                            }
                        }
                    });
                }
            }
        }
    };

    @Override
    public boolean startRequestAd() {
        log( " 广告开始");
        String[] split = adPlatConfig.adIdVals.split(",");

        if (split.length < 2) {
            log( "参数配置错误 ");
            return false;
        }

        String appId = split[0];
        String adUnitId = split[1];

        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(adUnitId)) {
            return false;
        }

        // Casting ctx to Activity assumes an Activity context; a finishing activity stops the
        // request before any SDK call.
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }

        // Without a payload there is no bid to load, so the request is refused.
        if (TextUtils.isEmpty(mPayload)) {
            return false;
        }

        // True only means creation has started; creation and load report back through this
        // callback and adLoadListener.
        Moloco.createNativeAd(mediationInfo,adUnitId, null, new Function2<NativeAd, MolocoAdError.AdCreateError, Unit>() {
            @Override
            public Unit invoke(NativeAd ad, MolocoAdError.AdCreateError createError) {
                if (ad == null) {
                    log( "createNativeAd null" );
                    notifyRequestAdFail(-999, "createNativeAd null");
                    return Unit.INSTANCE;
                }
                // The field is set before load so that adLoadListener, which reads nativeAd, sees
                // this ad.
                nativeAd = ad;
                nativeAd.setInteractionListener(interactionListener);
                nativeAd.load(mPayload, adLoadListener);
                return Unit.INSTANCE;
            }
        });
        return true;
    }

    @Override
    public void startShowAd() {
        log( " startShowAd ");
        // Showing needs the same live Activity as requesting, because the view is attached on its
        // UI thread.
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return;
        }
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Nothing is shown unless onRenderSuccess has cached a view.
                if (cacheNativeBannerView != null) {
                    RelativeLayout.LayoutParams relLayoutParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // The banner fills the width, keeps its own height and is centered in the
                    // container.
                    relLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    addAdView(cacheNativeBannerView, relLayoutParams);
                    if (nativeAd != null) {
                        // The held win notice is sent before handleImpression, so it goes out
                        // ahead of the impression that handleImpression reports to the SDK.
                        notifyBidWinBeforeShow();
                        nativeAd.handleImpression();
                    }
                }
            }
        });

    }

    /**
     * A media view is preferred (render type 1, shown at 100 by 56 dp); otherwise the main image
     * URL is used (render type 0); with neither, the load fails with code -999 and an empty
     * message.
     */
    private void renderBannerView(NativeAd.Assets assets) {

        log( "getTitle " + assets.getTitle());
        log( "getDescription " + assets.getDescription());
        log( "getMediaView " + assets.getMediaView());
        log( "getIconUri " + assets.getIconUri());
        log( "getCallToActionText " + assets.getCallToActionText());
        log( "getMainImageUri " + assets.getMainImageUri());
        if(assets.getMainImageUri()!=null) {
            log( "getMainImageUri String " + assets.getMainImageUri().toString());
        }
        log( "getSponsorText " + assets.getSponsorText());
        log( "getRating " + assets.getRating());
        NativeBannerView.NativeBannerViewBuilder builder = new NativeBannerView
                .NativeBannerViewBuilder();
        
        RelativeLayout nativeAdLayout = new RelativeLayout(ctx);
        NativeBannerView nativeBannerView = null;
        if (assets.getMediaView() != null) {
            builder.setRenderType(1);
            nativeBannerView = builder.setNativeAdLayout(nativeAdLayout)
                    .setMediaView(assets.getMediaView())
                    .setTitle(assets.getTitle())
                    .setDesc(assets.getDescription())
                    .setCtaText(assets.getCallToActionText())
                    .setMediaLayoutType(1)
                    .setMediaH(DensityUtils.dpToPx(ctx, 56.0F))
                    .setMediaW(DensityUtils.dpToPx(ctx, 100.0F))
                    .build(ctx);

        } else if (assets.getMainImageUri() != null) {
            builder.setRenderType(0);
            nativeBannerView = builder.setNativeAdLayout(nativeAdLayout)
                    .setMediaUrl(assets.getMainImageUri().toString())
                    .setTitle(assets.getTitle())
                    .setDesc(assets.getDescription())
                    .setCtaText(assets.getCallToActionText())
                    .build(ctx);
        } else {
            notifyRequestAdFail(-999,"");
            return;

        }
        // Only a successful render caches the view, makes a tap on it report a general click to
        // nativeAd, and reports the load as a success.
        nativeBannerView.render(new NativeBannerView.RenderCallback() {
            @Override
            public void onRenderSuccess(NativeBannerView nativeBannerView) {
                log( "onRenderSuccess");
                cacheNativeBannerView = nativeBannerView;
                cacheNativeBannerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        nativeAd.handleGeneralAdClick();
                    }
                });
                notifyRequestAdSuccess();
            }

            @Override
            public void onRenderFail(String msg) {
                log( "onRenderFail: "+msg);
                // A render failure is reported as a load failure with code -999, so no view is
                // cached for startShowAd.
                notifyRequestAdFail(-999,"onRenderFail");
            }
        });


    }
}
