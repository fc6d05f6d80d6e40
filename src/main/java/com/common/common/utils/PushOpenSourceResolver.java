/*
 * Classifies how the app was opened from a launch Intent and returns a map with an open_source key
 * and, for most cases, an open_uri key. Checks run in a fixed order and the first match wins:
 * Firebase extras, the static OneSignal flag, Umeng and local CM_TYPE extras, the widget_open
 * scheme, https, then any other scheme. A null intent, or one matching none of these, yields null
 * rather than an empty map. The OneSignal flag is public static state, and it is cleared here once
 * it is consumed.
 */
package com.common.common.utils;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class PushOpenSourceResolver {

    // OneSignal 推送打开标志，resolveOpenSource 读取后重置
    public static boolean oneSignalPending = false;

    /**
     * 先判断其他通道的推送，然后判断是否为外部协议跳转，否则认为是正常启动
     */
    public static Map<String, String> resolveOpenSource(Intent intent) {
        Map<String, String> map = new HashMap<>();

        if (intent != null) {
            // Firebase is checked first. An intent carrying google.message_id reports
            // firebase_push even when oneSignalPending is set, and the flag stays set for a later
            // call.
            if (isFirebasePush(intent.getExtras())) {
                map.put("open_source","push");
                map.put("open_uri","firebase_push");
                return map;
            } else if (oneSignalPending){
                map.put("open_source","push");
                map.put("open_uri","onesignal_push");
                // Clearing the flag makes the OneSignal result apply to one resolution only. The
                // next launch then falls through to the remaining checks.
                oneSignalPending = false;
                return map;
            } else if (isUmengPush(intent.getExtras())) {
                map.put("open_source","push");
                map.put("open_uri","umeng_push");
                return map;
            } else if (isLocalPush(intent.getExtras())) {
                map.put("open_source","push");
                map.put("open_uri","local_push");
                return map;
            } else if (isWidgetIntent(intent)) {
                map.put("open_source","widget_open");
                Uri data = intent.getData();
                if (data != null) {
                    map.put("open_uri",data.toString());
                }
                return map;
            } else if (isHttpsIntent(intent)) {
                map.put("open_source","deep_link");
                Uri data = intent.getData();
                if (data != null)
                    map.put("open_uri",data.toString());
                return map;
            } else if (hasScheme(intent)){
                // Any remaining non-empty scheme, such as http or a custom one, is labelled
                // other_protocal with the full data URI.
                map.put("open_source","other_protocal");
                Uri data = intent.getData();
                if (data != null)
                    map.put("open_uri",data.toString());
                return map;
            }
        }
        // Null means a normal launch: either the intent is null, or it has no push markers and no
        // scheme.
        return null;
    }

    private static boolean isWidgetIntent(Intent intent){
        if(intent == null) return false;
        String scheme = intent.getScheme();
        if ("widget_open".equals(scheme)) {
            return true;
        }
        return false;
    }

    private static boolean isUmengPush(Bundle bundle) {
        if(bundle == null) return false;
        String s = "";
        // The key check plus the default value keep s non-null. As a result, equals cannot throw
        // when CM_TYPE is absent or maps to null.
        if (bundle.keySet().contains("CM_TYPE")) {
            s = bundle.getString("CM_TYPE", "");
        }
        if(s.equals("UM_PUSH_REMOTE")) {
            return true;
        }
        return false;
    }

    private static boolean isLocalPush(Bundle bundle) {
        if(bundle == null) return false;
        String s = "";
        if (bundle.keySet().contains("CM_TYPE")) {
            s = bundle.getString("CM_TYPE", "");
        }
        if(s.equals("LOCAL_PUSH")) {
            return true;
        }
        return false;
    }

    private static boolean hasScheme(Intent intent){
        if(intent == null) return false;
        return (!TextUtils.isEmpty(intent.getScheme()));

    }

    private static boolean isHttpsIntent(Intent intent){
        if(intent == null) return false;
        String scheme = intent.getScheme();
        if ("https".equals(scheme)) {
            return true;
        }
        return false;
    }

    private static boolean isFirebasePush(Bundle bundle){
        if(bundle == null) return false;
        // Only the presence of the google.message_id key matters; its value is never read.
        return  (bundle.keySet().contains("google.message_id"));
    }

}
