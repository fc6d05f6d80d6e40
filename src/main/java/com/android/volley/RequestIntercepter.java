/*
 * Callbacks that VolleySingleton calls around each GET. One of them decides whether the others are
 * heard for that request.
 */
package com.android.volley;

/**
 * Watches the requests that go through {@link VolleySingleton}: whether one is let through, and its
 * start, success and failures.
 */
public interface RequestIntercepter {
    boolean isNetworkReachable();

    /**
     * Asked once when the request is queued; false means none of the network callbacks below fire
     * for it.
     */
    boolean isRequestOnIntercept(String url, String funcName);

    void networkOnStart(String url, String func, String netMac);

    /**
     * VolleySingleton passes the elapsed whole seconds as time and an empty netMac.
     */
    void networkOnFail(String url, String err, String func, int time, String netMac);

    void networkOnTimeoutFail(String url, String err, String func, int second, String netMac);

    void networkOnSuccess(String url, String func, int second, String netMac);

    /**
     * Used when the error carries a network response; code is that response's HTTP status as text.
     */
    void networkOnCodeFail(String url, String err, String func, String code, int second, String netMac);
}
