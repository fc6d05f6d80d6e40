package com.android.volley;

/**
 * The maker's additions beside Volley: the API gateway's encryption data, the request
 * interceptor, and the record of the most recent request.
 */
public class VolleySingleton {
    private static String appId;
    private static String appKey;
    private static String publicKey;
    private static RequestIntercepter intercepter;

    public static void initEncryptionData(String id, String key, String pubKey) {
        appId = id;
        appKey = key;
        publicKey = pubKey;
    }

    public static void registerIntercepter(RequestIntercepter requestIntercepter) {
        intercepter = requestIntercepter;
    }

    /** What the most recent request left: null before any request has ended. */
    public static RequestStatusRecord.RecentStatus getRecentRequestInfo() {
        return RequestStatusRecord.recent();
    }
}
