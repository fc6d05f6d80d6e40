/*
 * Lazily created shared holder of one int, written and read across threads.
 */
package com.common.common.helper;

/**
 * Holds the interstitial interval (seconds) the ads use.
 */
public class AdsManagerHelper {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed object.
     */
    private static volatile AdsManagerHelper instance;
    /**
     * 0 until setAdsIntInterval is called; volatile so a write on one thread is seen on others.
     */
    private volatile int interstitialInterval;

    public static AdsManagerHelper getInstance() {
        if (instance == null) {
            synchronized (AdsManagerHelper.class) {
                if (instance == null) {
                    instance = new AdsManagerHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Stored as given, with no range check.
     */
    public void setAdsIntInterval(int seconds) {
        interstitialInterval = seconds;
    }

    public int getInterstitialInterval() {
        return interstitialInterval;
    }
}
