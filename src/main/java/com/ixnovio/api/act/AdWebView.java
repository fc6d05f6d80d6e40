/*
 * Wraps a WebView that loads an ad page and reports one outcome per main-frame load to a
 * LoadCallback. It also forwards event names sent from page script to an AdEventListener. loadUrl
 * arms a delayed timeout task and clears loadFailedReported. The timeout task and the client's
 * finish, error, HTTP-error and render-gone handlers cancel the timer and check that flag, so the
 * first failure wins and a failed load never also reports onLoadFinished. release clears the
 * callbacks, the bridge and the view, and later calls are ignored.
 */
package com.ixnovio.api.act;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jh.utils.LogUtil;

/**
 * 广告 WebView 封装类。
 * <p>
 * 提供：
 * 1. 主 Frame 加载成功/失败回调（支持 HTTP 错误、网络错误、Render Process Gone 等）。
 * 2. 可配置的加载超时保护，自动通知调用方本次加载失败。
 * 3. 自动销毁、内存泄漏防护。
 */
public class AdWebView extends WebView {

    /****************  常量与配置 ****************/

    private static final String TAG = "AdVantaWebView";

    /** 加载超时默认时间（毫秒）。 */
    private static final long DEFAULT_LOAD_TIMEOUT_MS = 5_000L;

    /** Render Process Gone 场景的错误码。 */
    public static final int ERROR_CODE_RENDER_GONE = -1002;

    /** 加载超时的错误码。 */
    public static final int ERROR_CODE_LOAD_TIMEOUT = -1001;

    /* ===== 事件埋点常量 ===== */
    /**
     *    广告实际可见（IMPRESSION）
     */
    public static final String EVENT_DISPLAYED         = "DISPLAYED";

    /**
     *    广告开始加载
     */
    public static final String EVENT_LOADING           = "LOADING";

    /**
     *    广告加载完毕
     */
    public static final String EVENT_LOADED            = "LOADED";

    /**
     *    广告正常播放结束
     */
    public static final String EVENT_COMPLETED         = "COMPLETED";

    /**
     *    开始挑战/验证流程
     */
    public static final String EVENT_CHALLENGE_STARTED = "CHALLENGE_STARTED";

    /**
     *    完成 25%
     */
    public static final String EVENT_CHALLENGE_PASS_25 = "CHALLENGE_PASS_25";

    /**
     *    完成 50%
     */
    public static final String EVENT_CHALLENGE_PASS_50 = "CHALLENGE_PASS_50";

    /**
     *    完成 75%
     */
    public static final String EVENT_CHALLENGE_PASS_75 = "CHALLENGE_PASS_75";

    /**
     *    挑战成功
     */
    public static final String EVENT_CHALLENGE_SOLVED  = "CHALLENGE_SOLVED";

    /**
     *    挑战失败
     */
    public static final String EVENT_CHALLENGE_FAILED  = "CHALLENGE_FAILED";

    /**
     *    挑战重试
     */
    public static final String EVENT_CHALLENGE_RETRY   = "CHALLENGE_RETRY";

    /**
     *    CTA 按钮点击
     */
    public static final String EVENT_CTA_CLICKED       = "CTA_CLICKED";

    /**
     *    Endcard 展示
     */
    public static final String EVENT_ENDCARD_SHOWN     = "ENDCARD_SHOWN";

    /**
     * 用于 H5 与原生通信的 JsBridge 名称。
     */
    private static final String JS_BRIDGE_NAME = "ALPlayableAnalytics";

    /** 加载超时可调整，默认采用 {@link #DEFAULT_LOAD_TIMEOUT_MS}。 */
    private long loadTimeoutMs = DEFAULT_LOAD_TIMEOUT_MS;

    /** 当前实例是否已经被销毁。 */
    private volatile boolean isRelease = false;

    /** 页面加载生命周期回调。 */
    @Nullable
    private LoadCallback loadCallback;

    /** JS 桥接事件回调，用于将埋点事件回传给原生业务层。 */
    @Nullable
    private AdEventListener eventListener;

    /**  {@code true} 表示已经上报过一次失败，避免多次回调。 */
    private boolean loadFailedReported;

    /** 加载超时任务，到时仍未完成则按失败上报。 */
    private final Runnable loadTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (loadFailedReported) {
                return;
            }
            // The flag is set before stopLoading, so any callback the stop triggers finds the
            // failure already reported and stays silent.
            loadFailedReported = true;
            stopLoading();
            LogUtil.LogDByDebug(TAG + " load timeout after " + loadTimeoutMs + "ms");
            if (loadCallback != null) {
                // Reports the custom code -1001 rather than a WebView error code, so callers can
                // tell a timeout from a network failure.
                loadCallback.onLoadFailed(ERROR_CODE_LOAD_TIMEOUT, "load timeout");
            }
        }
    };

    /****************  生命周期 ****************/

    public AdWebView(@NonNull Context context, AdEventListener eventListener) {
        super(context);
        initWebView();
        // The listener may be null; trackEvent then drops events until setOnAdEventListener
        // supplies one.
        setOnAdEventListener(eventListener);
    }

    /****************  初始化逻辑 ****************/

    /** 初始化 WebView 配置与客户端。 */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        setBackgroundColor(Color.BLACK);
        WebSettings settings = getSettings();
        // The bridge registered below is only reachable from the page while script is enabled.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);

        setWebViewClient(new PageClient());
        // Exposes JsBridge to page script under the global name ALPlayableAnalytics; release
        // removes it again before destroying the view.
        addJavascriptInterface(new JsBridge(), JS_BRIDGE_NAME);
    }

    /**
     * 在主线程中执行任务，避免 WebView 回调线程不一致导致的问题。
     */
    private void runOnMain(@NonNull Runnable task) {
        // Compares loopers to detect the main thread; from another thread the task is posted to
        // this view's queue, so it runs later and possibly after release, which the task itself
        // must check.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            post(task);
        }
    }

    /****************  对外设置 API ****************/


    /**
     * 查询当前 WebView 是否已经执行过销毁，避免重复访问已释放资源。
     */
    public boolean isRelease() {
        return isRelease;
    }

    /**
     * 加载 Url，同时开启超时监控。
     *
     * @param url 目标地址
     */
    @Override
    public void loadUrl(@NonNull String url) {
        // The old timer is cancelled before the flag is reset, so a timer left from the previous
        // load cannot report a failure against this one.
        removeLoadTimeoutRunnable();
        loadFailedReported = false;
        // The timer captures the timeout in effect now, so a later setLoadTimeoutMs only applies
        // to the next loadUrl; with the default 5000 ms, a page that neither finishes nor fails
        // within 5 s is stopped and reported with -1001.
        postDelayed(loadTimeoutRunnable, loadTimeoutMs);
        super.loadUrl(url);
    }

    /**
     * 主动触发 WebView 销毁，清理回调与子视图，避免内存泄漏。
     */
    public void release() {
        // isRelease is volatile so the bridge thread sees it; a second call returns at once
        // instead of destroying twice.
        if (isRelease) {
            return;
        }
        isRelease = true;
        removeCallbacks(loadTimeoutRunnable);
        // Callbacks are cleared before stopLoading, so nothing the stop triggers can reach the
        // caller.
        eventListener = null;
        loadCallback = null;
        stopLoading();
        removeJavascriptInterface(JS_BRIDGE_NAME);
        clearHistory();
        // Detaches from the parent before destroy so the destroyed view is no longer in the view
        // hierarchy.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        destroy();
    }

    /**
     * 手动移除加载超时回调。
     */
    public void removeLoadTimeoutRunnable() {
        // Does not touch loadFailedReported; if called mid-load, that load will never report a
        // timeout.
        removeCallbacks(loadTimeoutRunnable);
    }

    /**
     * 更改默认加载超时配置。
     *
     * @param timeoutMs 目标超时，单位毫秒；<=0 时忽略
     */
    public void setLoadTimeoutMs(long timeoutMs) {
        // Zero or negative values are ignored and the previous timeout is kept.
        if (timeoutMs > 0) {
            loadTimeoutMs = timeoutMs;
        }
    }

    /**
     * 设置事件回调。
     *
     * @param listener 广告事件监听器
     */
    public void setOnAdEventListener(@Nullable AdEventListener listener) {
        eventListener = listener;
    }

    /**
     * 设置页面加载回调，便于上层重试或埋点。
     *
     * @param callback 加载结果回调
     */
    public void setOnLoadCallback(@Nullable LoadCallback callback) {
        loadCallback = callback;
    }

    /****************  内部类型定义 ****************/


    /** 用于监听 H5 通过 JsBridge 发送的埋点事件。 */
    public interface AdEventListener {

        /**
         *
         * @param eventName JS 端传来的事件名称，由 {@link JsBridge#trackEvent(String)} 透传
         */
        void onAdEvent(@NonNull String eventName);
    }

    /** 主 Frame 加载状态回调，便于调用方恢复流程或记录日志。 */
    public interface LoadCallback {
        /** 页面开始加载时回调，可在此展示 loading UI。 */
        void onLoadStarted();

        /**
         * 主 Frame 加载成功（无强制错误），可视为广告页面已可用。
         */
        void onLoadFinished();

        /**
         * 主 Frame 加载失败，可根据 {@code errorCode} 采取兜底策略。
         *
         * @param errorCode   WebView 的错误码或内部自定义错误码
         * @param description 错误描述
         */
        void onLoadFailed(int errorCode, @Nullable String description);
    }

    /**
     * 自定义 WebViewClient，监听主 Frame 的成功与失败事件。
     */
    private class PageClient extends WebViewClient {

        /**
         * The flag check is what keeps a load that already reported a failure from also reporting
         * onLoadFinished; the timer is cancelled either way.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            LogUtil.LogDByDebug(TAG + " onPageFinished: " + url + " failedReported=" + loadFailedReported);
            removeCallbacks(loadTimeoutRunnable);
            if (loadFailedReported) {
                // 已经判定为失败，避免重复回调。
                return;
            }
            if (loadCallback != null) {
                loadCallback.onLoadFinished();
            }
        }

        /**
         * Reports every page start without checking the failure flag or touching the timer.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            LogUtil.LogDByDebug(TAG + " onPageStarted: " + url);
            if (loadCallback != null) {
                loadCallback.onLoadStarted();
            }
        }

        @Override
        public void onReceivedError(WebView view,
                                    WebResourceRequest request,
                                    WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Failures of subresources such as images or scripts are ignored; only main-frame
            // errors fail the load.
            if (!request.isForMainFrame()) {
                return;
            }
            CharSequence description = error.getDescription();
            int code = error.getErrorCode();
            LogUtil.LogDByDebug(TAG + " onReceivedError code=" + code + " desc=" + description);
            // The timer is cancelled even when a failure was already reported, so no stray timeout
            // follows.
            removeCallbacks(loadTimeoutRunnable);
            if (loadFailedReported) {
                return;
            }
            loadFailedReported = true;
            if (loadCallback != null) {
                // Passes the WebView error code, one of WebViewClient's negative ERROR_*
                // constants, and a null description when none is given.
                loadCallback.onLoadFailed(code, description != null ? description.toString() : null);
            }
        }

        @Override
        public void onReceivedHttpError(WebView view,
                                        WebResourceRequest request,
                                        WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            // Only an HTTP error on the main document fails the load; errors on subresources are
            // ignored.
            if (!request.isForMainFrame()) {
                return;
            }
            int statusCode = errorResponse.getStatusCode();
            String reason = errorResponse.getReasonPhrase();
            LogUtil.LogDByDebug(TAG + " onReceivedHttpError status=" + statusCode + " reason=" + reason);
            removeCallbacks(loadTimeoutRunnable);
            if (loadFailedReported) {
                return;
            }
            loadFailedReported = true;
            if (loadCallback != null) {
                // The HTTP status, for example 404, becomes the error code, which stays distinct
                // from the negative WebView and custom codes.
                loadCallback.onLoadFailed(statusCode, reason);
            }
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // didCrash stays false before API 26 or when no detail is given.
            boolean didCrash = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && detail != null
                    && detail.didCrash();
            LogUtil.LogDByDebug(TAG + " onRenderProcessGone didCrash=" + didCrash);
            removeCallbacks(loadTimeoutRunnable);
            // If nothing was reported yet and a callback exists, the failure is reported and the
            // caller decides what to do with the view; otherwise, for example after a timeout or
            // with no callback set, the view releases itself.
            if (!loadFailedReported && loadCallback != null) {
                loadFailedReported = true;
                loadCallback.onLoadFailed(ERROR_CODE_RENDER_GONE,
                        "render process gone, didCrash=" + didCrash);
            } else {
                release();
            }
            // 返回 true 表示应用已处理该异常，避免 WebView 抛出未捕获异常。
            return true;
        }
    }

    /**
     * JS 调原生的桥接对象，H5 通过 {@code ALPlayableAnalytics.trackEvent()} 上报事件。
     */
    private class JsBridge {
        /**
         * Page script calls this on a WebView background thread, so the listener call is moved to
         * the main thread; null or empty names and a missing listener are dropped before posting.
         */
        @JavascriptInterface
        public void trackEvent(String eventName) {
            LogUtil.LogDByDebug(TAG + " trackEvent: " + eventName);
            if (eventListener == null || TextUtils.isEmpty(eventName)) {
                return;
            }
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    // Release and the listener are checked again on the main thread, because
                    // release may have run between posting and running.
                    if (isRelease()) {
                        return;
                    }
                    if(eventListener != null) {
                        eventListener.onAdEvent(eventName);
                    }
                }
            });
        }
    }
}
