/*
 * Offers one GET entry point over a lazily built Volley queue. getString decides once whether the
 * registered intercepter watches the request and notes the start time. It then reports the outcome
 * to the intercepter, records it in RequestStatusRecord, and finally calls the caller's listener.
 * Intercepter and encryption values live in static fields, and each setter replaces the previous
 * value.
 */
package com.android.volley;

import android.os.SystemClock;

import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.StringRequest;

/**
 * The maker's additions beside Volley: the API gateway's encryption data, the request
 * interceptor, the app's request queue, and the record of the most recent request.
 */
public class VolleySingleton {
    private static String appId;
    private static String appKey;
    private static String publicKey;
    private static RequestIntercepter intercepter;
    private static RequestQueue requestQueue;

    public static void initEncryptionData(String id, String key, String pubKey) {
        // Each call overwrites all three values at once.
        appId = id;
        appKey = key;
        publicKey = pubKey;
    }

    public static void registerIntercepter(RequestIntercepter requestIntercepter) {
        // Replaces any earlier intercepter; requests already queued keep the one they captured.
        intercepter = requestIntercepter;
    }

    /** What the most recent request left: null before any request has ended. */
    public static RequestStatusRecord.RecentStatus getRecentRequestInfo() {
        return RequestStatusRecord.recent();
    }

    /**
     * synchronized so that concurrent first calls build and start only one queue.
     */
    private static synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // NoCache over a plain HurlStack: responses are never stored on disk, and the queue
            // starts once and is reused for every request.
            requestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
            requestQueue.start();
        }
        return requestQueue;
    }

    /**
     * Queues a GET of url, named funcName. The registered intercepter, if it watches the request,
     * hears its start and its success or failure; the end is recorded as the most recent request.
     */
    public static void getString(final String url, final String funcName, final Response.Listener<String> listener,
                                 final Response.ErrorListener errorListener) {
        // The decision is captured per request, so changing the intercepter later does not affect
        // requests already queued.
        final RequestIntercepter watcher = intercepter != null && intercepter.isRequestOnIntercept(url, funcName) ? intercepter : null;
        // elapsedRealtime is monotonic, so wall-clock changes do not distort the durations
        // reported.
        final long start = SystemClock.elapsedRealtime();
        if (watcher != null) {
            watcher.networkOnStart(url, funcName, "");
        }
        StringRequest request = new StringRequest(Request.Method.GET, url, response -> {
            // Recorded before the caller's listener runs, so that listener already sees its own
            // request as the most recent one.
            RequestStatusRecord.record(true, funcName);
            if (watcher != null) {
                watcher.networkOnSuccess(url, funcName, seconds(start), "");
            }
            listener.onResponse(response);
        }, error -> {
            RequestStatusRecord.record(false, funcName);
            if (watcher != null) {
                String err = String.valueOf(error);
                // Timeouts are checked first; errors that carry an HTTP response count as code
                // failures, and all others as plain failures.
                if (error instanceof TimeoutError) {
                    watcher.networkOnTimeoutFail(url, err, funcName, seconds(start), "");
                } else if (error.networkResponse != null) {
                    watcher.networkOnCodeFail(url, err, funcName, String.valueOf(error.networkResponse.statusCode), seconds(start), "");
                } else {
                    watcher.networkOnFail(url, err, funcName, seconds(start), "");
                }
            }
            errorListener.onErrorResponse(error);
        });
        // Set explicitly as well, even though the queue's cache is NoCache.
        request.setShouldCache(false);
        getRequestQueue().add(request);
    }

    private static int seconds(long start) {
        // Integer division truncates, so 2999 ms reports 2 seconds.
        return (int) ((SystemClock.elapsedRealtime() - start) / 1000);
    }
}
