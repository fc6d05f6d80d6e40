/*
 * Serves Moloco native ads through server-side bidding. preLoadBid initializes the SDK if needed,
 * blocks up to a configurable wait for a Moloco bid token, and returns a BidRequest carrying it.
 * onBidResult then takes the server's result, whose payload startRequestAd passes to
 * NativeAd.load. When loading succeeds, renderNativeView builds plain views from the ad's assets
 * into a NativeAdContainer. startShowAd renders that container, sends the deferred win notice and
 * triggers the impression. Losses from receiveBidResult are reported at once, while wins are held
 * in the pending fields until render success. The burl is requested on a pool thread when the
 * impression is handled.
 */
package com.synovan.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.moloco.sdk.publisher.AdLoad;
import com.moloco.sdk.publisher.MediationInfo;
import com.moloco.sdk.publisher.Moloco;
import com.moloco.sdk.publisher.MolocoAd;
import com.moloco.sdk.publisher.MolocoAdError;
import com.moloco.sdk.publisher.MolocoBidTokenListener;
import com.moloco.sdk.publisher.NativeAd;

import com.common.common.utils.ValueUtils;
import com.jh.utils.LogUtil;

import executor.ThreadPoolUtil;
import network.HttpUtil;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function2;

public class MolocoS2SNativeAdapter extends BaseNativeAdapter {
    public static final int ADPLAT_S2S_ID = 416;//离线模式id

    /**
     * Assigned in the createNativeAd callback; destroyed and nulled on the UI thread by
     * onFinishClearCache.
     */
    private NativeAd nativeAd;
    /**
     * Built in renderNativeView and rendered in startShowAd, which does nothing while it is null.
     * onFinishClearCache does not clear it.
     */
    private com.jh.view.NativeAdContainer natGameAdContainer;

    /**
     * Set by onBidResult; receiveBidResult ignores results while it is null, and the impression
     * listener reads its burl.
     */
    private bidding.BidResult resultBidder;
    private String mPayload;
    /**
     * Created in preLoadBid and reused by createNativeAd in startRequestAd.
     */
    private MediationInfo mediationInfo;
    //Moloco 竞价token
    private String token;

    /**
     * These four fields track the win notice. A winning receiveBidResult stores the nurl and price
     * and sets hasPendingWinNotice. notifyBidWinBeforeShow consumes them once and sets
     * winNoticeSent. onBidResult resets all four for each new bid.
     */
    private String pendingWinNurl;//win通知url
    private double pendingWinWinnerPrice;
    private boolean winNoticeSent;//win是否发送过
    private boolean hasPendingWinNotice;//是否有挂起的win通知

    public MolocoS2SNativeAdapter(RelativeLayout rootView, Context context, adconfig.NativeAdPlatConfig adPlatConfig, adconfig.AdzConfig adzConfig, adplatform.NativeAdPlatformConfig adPlatformConfig) {
        super(rootView, context, adPlatConfig, adzConfig, adPlatformConfig);
    }

    //竞价结果回调 更换优先级列表中对应竞价平台的预估eCPM
    @Override
    public void onBidResult(bidding.BidResult resultBidder) {
        log(" onBidResult rBidder " + resultBidder);
        // A new bid result starts a fresh win-notice cycle, so a notice from the previous bid
        // cannot leak into this one.
        pendingWinNurl = null;
        pendingWinWinnerPrice = 0;
        hasPendingWinNotice = false;
        winNoticeSent = false;
        this.resultBidder = resultBidder;
        mPayload = this.resultBidder.getPayLoad();
        // The server price is reported as given; unlike the client-side adapter, there is no
        // division by 1000.
        notifyBidPrice(this.resultBidder.getPrice());
        log(" onBidResult mPayload " + mPayload);
    }

    @Override
    public void receiveBidResult(boolean success, double winnerPrice, String winnerInfo, Map<String, Object> extraInfo) {
        log(" receiveBidResult " + success + " price " + winnerPrice);
        super.receiveBidResult(success, winnerPrice, winnerInfo, extraInfo);

        if (resultBidder == null) {
            return;
        }
        String nurl = resultBidder.getNurl();
        String lurl = resultBidder.getLurl();

        // 将nurl中的AUCTION_MINIMUM_BID_TO_WIN替换为胜出价格乘以1000
        if (!TextUtils.isEmpty(nurl) && nurl.contains("${AUCTION_MINIMUM_BID_TO_WIN}")) {
            double basePrice = 1000;
            String minBidToWin = ValueUtils.formatPrice(winnerPrice * basePrice, "");
            nurl = nurl.replace("${AUCTION_MINIMUM_BID_TO_WIN}", minBidToWin);
        }


        // A loss is reported immediately with the lurl and clears any pending win.
        if (!success) { // 竞价失败回传lurl
            pendingWinNurl = null;
            pendingWinWinnerPrice = 0;
            hasPendingWinNotice = false;
            notifyDisplayWinner(false, nurl, lurl, winnerPrice, winnerInfo);
            return;
        }

        // 竞价成功则先保存nurl，等实现渲染后再回传竞胜通知
        if (winNoticeSent || hasPendingWinNotice) {
            return;
        }
        pendingWinNurl = nurl;
        pendingWinWinnerPrice = winnerPrice;
        hasPendingWinNotice = true;
    }

    /**
     * 广告请求的时候，onBidResult回调之后调用
     * @return true 调用成功， false 调用失败
     */
    @Override
    public boolean startRequestAd() {
        log(" 广告开始");

        // The config needs at least two comma-separated fields: the app id first and the placement
        // id second.
        String[] adIdVals = adPlatConfig.adIdVals.split(",");
        if (adIdVals.length < 2) {
            log("参数配置错误 ");
            return false;
        }
        String appid = adIdVals[0];
        String pid = adIdVals[1];

        if (TextUtils.isEmpty(appid) || TextUtils.isEmpty(pid)) {
            return false;
        }

        //校验上下文是否存在
        if (ctx == null || ((Activity) ctx).isFinishing()) {
            return false;
        }

        // Without a payload from onBidResult there is nothing to load, so the request fails here.
        if (TextUtils.isEmpty(mPayload)) {
            return false;
        }

        // The callback may hand back a null ad, which is reported as a -999 failure. Both
        // listeners are attached before load so that its results reach loadListener. The method
        // returns true before creation finishes.
        Moloco.createNativeAd(mediationInfo, pid, null, new Function2<NativeAd, MolocoAdError.AdCreateError, kotlin.Unit>() {
            @Override
            public kotlin.Unit invoke(NativeAd ad, MolocoAdError.AdCreateError e) {
                if (ad == null) {
                    log( "createNativeAd null");
                    notifyRequestAdFail(-999,  "createNativeAd null");
                } else {
                    nativeAd = ad;
                    nativeAd.setInteractionListener(interactionListener);
                    nativeAd.load(mPayload, loadListener);
                }
                return kotlin.Unit.INSTANCE;
            }
        });

      return true;
    }

    /**
     * 显示广告的时候调用
     * @param renderParams renderParams 容器渲染参数
     */
    @Override
    public void startShowAd(com.jh.view.NativeAdContainer.NativeAdRenderParams renderParams) {
        log(" startShowAd ");
       if (ctx == null || ((Activity) ctx).isFinishing()){
          return;
       }

       ((Activity)ctx).runOnUiThread(new Runnable() {
           @Override
           public void run() {

               if (natGameAdContainer != null) {
                   natGameAdContainer.render((Activity) ctx, renderParams, new com.jh.view.NativeAdContainer.NativeAdRenderListener() {
                       @Override
                       public void onRenderSuccess(com.jh.view.NativeAdContainer.Builder builder) {
                           log(" onRenderSuccess ");
                           if (nativeAd != null) {
                               // 在展示前回传竞胜通知
                               notifyBidWinBeforeShow();
                               nativeAd.handleImpression();
                           }

                           //为可点击的view设置点击监听
                           for (View view : builder.getClickView()) {
                               if (view != null) {
                                   view.setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public void onClick(View v) {
                                           log(" handleGeneralAdClick ");
                                           if (nativeAd != null) {
                                               nativeAd.handleGeneralAdClick();
                                           }
                                       }
                                   });
                               }
                           }
                       }

                       @Override
                       public void onRenderFailure() {
                           log(" onRenderFailure ");
                       }

                       @Override
                       public void close() {
                           // Closing destroys the native ad before telling the caller the ad
                           // closed.
                           onFinishClearCache();
                           notifyCloseAd();
                       }
                   }, rootView);
               }
           }
       });

    }


    /**
     清理对应竞价平台的缓存
     */
    @Override
    public void onFinishClearCache() {
        log("onFinishClearCache");
        // Without a context no cleanup is posted. Exceptions from destroy are swallowed so that
        // cleanup never throws.
        if (ctx == null) {
            return;
        }

        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (nativeAd != null) {
                        nativeAd.destroy();
                        nativeAd = null;
                    }
                } catch (Exception e) {
                }
            }
        });

    }


    @Override
    protected bidding.BidRequest preLoadBid() {
        log(" preLoadBid");
        String[] adIdVals = adPlatConfig.adIdVals.split(",");
        if (adIdVals.length < 2) {
            log("参数配置错误 ");
            return null;
        }
        // 把需要渠道初始化广告的参数传进来
        String appId = adIdVals[0];
        String pid = adIdVals[1];
        log(" appid " + appId + " pid " + pid);

        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(pid)) {
            return null;
        }
        //sdk 渠道信息设置
        mediationInfo = new MediationInfo("Adv");
        // If the SDK is not initialized, initialization is started and this round returns null, so
        // a token is fetched only on a later call.
        if (!MolocoSdkManager.getInstance().isInit()) {
            MolocoSdkManager.getInstance().setMediationInfo(mediationInfo);
            MolocoSdkManager.getInstance().initSDK(ctx, appId, null);
            log(" 初始化 fail ");
            return null;
        }
        //获取token
        token = null;
        // The listener releases the latch on success and on error alike, so the wait below can end
        // before the timeout. If the timeout passes first, token is still null and the method
        // returns null.
        CountDownLatch latch = new CountDownLatch(1);
        Moloco.getBidToken(mediationInfo, ctx, new MolocoBidTokenListener() {
            @Override
            public void onBidTokenResult(@NonNull String token, @Nullable MolocoAdError.ErrorType errorType) {
                // On error the token field stays empty, but the latch is still released.
                if (errorType != null) {
                    log("onBidTokenResult errorCode " + errorType.getErrorCode() +
                            " msg " + errorType.getDescription());
                } else {
                    MolocoS2SNativeAdapter.this.token = token;
                }
                // 调用完成后解锁
                if (latch != null) {
                    latch.countDown();
                }
            }
        });

        try {
            log("latch await");
            //设置超时等待时间,这里以ms为单位
            int timeoutMs = ValueUtils.getIntValue(adzConfig.customParams.get("moloco_token_wait_time"), 500);
            latch.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            log("latch await exception " + e.toString());
            // The interrupt flag is restored before giving up, so callers up the stack can still
            // see the interruption.
            Thread.currentThread().interrupt();
            return null;
        }

        log("Moloco getBidToken token " + token);
        // No token means no bid. Otherwise the request carries the app id, placement, full id
        // string, a fixed platform id of 168, instl 0, material type 2, the token and the adz code
        // and type.
        if (TextUtils.isEmpty(token)) {
            return null;
        }

        //参数按照需要添加
        return new bidding.BidRequest()
                .setAppId(appId) //渠道id
                .setPlacementId(pid) //广告 placement
                .setIdVal(adPlatConfig.adIdVals) //渠道id和对应的pid组合字符串
                .setPlatId(ValueUtils.toStringValue(168))
                .setAdzTag(ValueUtils.toStringValue(adPlatConfig.platId))
                .setInstl(0)
                .setMaterialType(2)
                .setToken(token)//媒体侧通过moloco获取到的token
                .setzKey(adzConfig.adzCode)
                .setAdzType(adzConfig.adzType);
    }


    //log 简易统一管理
    private void log(String msg) {
        String tag = adPlatConfig.platId + "------Moloco S2S Native ad ";
        LogUtil.LogDByDebug(tag + msg);
    }


    /**
     * Checks that the ad and its assets still exist before building views; a load failure forwards
     * the SDK's own error code and description.
     */
    AdLoad.Listener loadListener = new  AdLoad.Listener() {
        @Override
        public void onAdLoadSuccess(@NonNull MolocoAd molocoAd) {
            log("onLoadSuccessed");
            if (nativeAd == null) {
                log("nativeAd null");
                notifyRequestAdFail(-999, "nativeAd null");
                return;
            }
            NativeAd.Assets assets = nativeAd.getAssets();
            if (assets == null) {
                log("assets null");
                notifyRequestAdFail(-999, "assets null");
                return;
            }

            renderNativeView(assets);
        }

        @Override
        public void onAdLoadFailed(@androidx.annotation.NonNull MolocoAdError molocoAdError) {
            log("onLoadFailed: " + molocoAdError.getErrorType().getErrorCode() + " " + molocoAdError.getDescription());
            notifyRequestAdFail(molocoAdError.getErrorType().getErrorCode(),  molocoAdError.getDescription());
        }
    };

    /**
     广告展示通知监听
     */
    NativeAd.InteractionListener interactionListener = new NativeAd.InteractionListener() {
        @Override
        public void onGeneralClickHandled() {
            log("onGeneralClickHandled");
            notifyClickAd();

        }

        @Override
        public void onImpressionHandled() {
            log("onImpressionHandled");
            notifyShowAd();
            // The burl is checked here and again on the pool thread, and the request is sent off
            // the calling thread so that the impression callback is not held up.
            if (resultBidder != null && !TextUtils.isEmpty(resultBidder.getBurl())) {
                ThreadPoolUtil.runOnThreadPool(new Runnable() {
                    @Override
                    public void run() {
                        //展示时回传burl
                        String burl = resultBidder.getBurl();
                        if (!TextUtils.isEmpty(burl)) {
                            HttpUtil.requestUrl(burl, 1000);
                        }

                    }
                });
            }
        }
    };

    private void renderNativeView(NativeAd.Assets assets) {
        // An ad needs either a media view or a main image URI; if both are missing, the load is
        // reported as failed with an empty message.
        if (assets.getMediaView() == null && assets.getMainImageUri() == null) {
            notifyRequestAdFail(-999, "");
            return;
        }
        log("getTitle " + assets.getTitle());// 广告标题
        log("getDescription " + assets.getDescription()); // 广告描述
        log("getMediaView " + assets.getMediaView()); //广告创意视图，可直接添加到父视图
        log("getIconUri " + assets.getIconUri());// app icon
        log("getCallToActionText " + assets.getCallToActionText());// 行动按钮文案。如 立即下载
        log("getMainImageUri " + assets.getMainImageUri());// 广告图片
        if (assets.getMainImageUri() != null) {
            log("getMainImageUri String " + assets.getMainImageUri().toString());// 广告图片
        }
        log("getSponsorText " + assets.getSponsorText());// 广告来源信息
        log("getRating " + assets.getRating());// 广告星级
        RelativeLayout nativeAdLayout = new RelativeLayout(ctx);

        TextView titleTextView = new TextView(ctx);
        titleTextView.setText(assets.getTitle());
        // The description view stays null when the description is empty, and the builder receives
        // that null.
        TextView descriptionTextView = null;
        if (!TextUtils.isEmpty(assets.getDescription())) {
            descriptionTextView = new TextView(ctx);
            descriptionTextView.setText(assets.getDescription());
        }

        TextView buttonTextView = new TextView(ctx);
        buttonTextView.setText(assets.getCallToActionText());
        View mainImageNativeView = assets.getMediaView();

        // 创建容器构建类，把需要的视图设置进去，后面用来作为onRenderSuccess回调的视图参数
        natGameAdContainer = new com.jh.view.NativeAdContainer.Builder()
                .setNativeAdLayout(nativeAdLayout) // 根布局
                .setTitleView(titleTextView) // 标题TextView
                .setDescView(descriptionTextView) // 描述TextView
                .setActionView(buttonTextView) // 行动按钮视图
                .build();


        if (assets.getIconUri() != null) {
            ImageView iconView = new ImageView(ctx);
            iconView.setImageURI(assets.getIconUri());
            iconView.setScaleType(ImageView.ScaleType.FIT_XY);
            natGameAdContainer.builder.setIconView(iconView);
        }

        // The media view takes priority over the image URI. Given the check at the top, one of the
        // two branches always reports load success.
        if (mainImageNativeView != null) {
            natGameAdContainer.builder.setImageView(mainImageNativeView);
            // 上报广告加载成功
            notifyRequestAdSuccess();
        } else {
            if (assets.getMainImageUri() != null) {
                ImageView mainImageView = new ImageView(ctx);
                mainImageView.setImageURI(assets.getMainImageUri());
                natGameAdContainer.builder.setImageView(mainImageView);
                // 上报广告加载成功
                notifyRequestAdSuccess();
            }
        }
    }

    // 在展示前回传竞胜通知
    private void notifyBidWinBeforeShow() {
        // Only a pending, unsent win is sent; the pending fields are cleared before sending, so a
        // second render cannot repeat it.
        if (winNoticeSent || !hasPendingWinNotice) {
            return;
        }
        // 回传竞价胜利通知
        String nurl = pendingWinNurl;
        double winnerPrice = pendingWinWinnerPrice;
        pendingWinNurl = null;
        pendingWinWinnerPrice = 0;
        hasPendingWinNotice = false;
        winNoticeSent = true;
        // A win passes no lurl and no winnerInfo, only the nurl stored earlier and its price.
        notifyDisplayWinner(true, nurl, null, winnerPrice, null);
    }

}
