/*
 * Checks how AdWebView reports a page load, and checks its JavaScript bridge, by calling its
 * WebViewClient by hand and moving the main looper's clock. setUp writes every load callback and
 * bridge event as a string into one list, so each test compares the full order of what was
 * reported. In these tests a load ends in a single report: finished, a timeout, or a main-frame
 * HTTP failure. Nothing that arrives after that report is passed on.
 */
package com.ixnovio.api.act;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A plain Application replaces the manifest's, so the app's own start-up does not run; this class
 * also does not extend AppTestBase.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AdWebViewTest {
    private static final String URL = "https://ads.test/playable.html";
    private final List<String> log = new ArrayList<>();
    private AdWebView view;
    private WebViewClient client;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new AdWebView(activity, name -> log.add("event:" + name));
        activity.setContentView(view);
        view.setOnLoadCallback(new AdWebView.LoadCallback() {
            @Override public void onLoadStarted() { log.add("started"); }
            @Override public void onLoadFinished() { log.add("finished"); }
            @Override public void onLoadFailed(int errorCode, String description) { log.add("failed:" + errorCode); }
        });
        // The client is read after construction, so it is the one AdWebView installed, and the
        // tests call its callbacks directly instead of loading a real page.
        client = shadowOf(view).getWebViewClient();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void loadsPageAndCancelsTimeoutWhenFinished() {
        view.loadUrl(URL);
        assertEquals(URL, shadowOf(view).getLastLoadedUrl());
        client.onPageStarted(view, URL, null);
        client.onPageFinished(view, URL);
        idle(6000);
        assertEquals(Arrays.asList("started", "finished"), log);
    }

    @Test
    public void reportsTimeoutOnceAndNoLateSuccess() {
        view.setLoadTimeoutMs(2000);
        // No onPageStarted is sent here, so no "started" entry appears: that entry comes from the
        // client's callback, not from loadUrl.
        view.loadUrl(URL);
        idle(1900);
        assertTrue(log.isEmpty());
        // Passing 2000 ms fires the timeout once, and the onPageFinished that arrives after it is
        // dropped instead of being reported as a finish.
        idle(200);
        client.onPageFinished(view, URL);
        assertEquals(Arrays.asList("failed:" + AdWebView.ERROR_CODE_LOAD_TIMEOUT), log);
    }

    @Test
    public void mainFrameHttpErrorFailsAndSubResourceErrorIsIgnored() {
        view.loadUrl(URL);
        WebResourceResponse notFound = new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null);
        client.onReceivedHttpError(view, request(false), notFound);
        client.onReceivedHttpError(view, request(true), notFound);
        // Six seconds pass after the 404 with no timeout report, so the main-frame failure also
        // stopped the timer.
        idle(6000);
        client.onPageFinished(view, URL);
        assertEquals(Arrays.asList("failed:404"), log);
    }

    @Test
    public void jsTrackEventReachesListenerOnMainThread() throws Exception {
        Object bridge = shadowOf(view).getJavascriptInterface("ALPlayableAnalytics");
        Method trackEvent = bridge.getClass().getMethod("trackEvent", String.class);
        trackEvent.setAccessible(true);
        // The bridge is called off the main thread. The list stays empty until the main looper
        // runs, so the event is posted there, and the empty event name never reaches the listener.
        Thread js = new Thread(() -> {
            try {
                trackEvent.invoke(bridge, AdWebView.EVENT_CTA_CLICKED);
                trackEvent.invoke(bridge, "");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        js.start();
        js.join();
        assertTrue(log.isEmpty());
        idle(10);
        assertEquals(Arrays.asList("event:CTA_CLICKED"), log);
    }

    private static WebResourceRequest request(boolean mainFrame) {
        // Only isForMainFrame is answered; any other method with a primitive return type would
        // unbox the handler's null and throw NullPointerException.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, a) -> m.getName().equals("isForMainFrame") ? mainFrame : null);
    }
}
