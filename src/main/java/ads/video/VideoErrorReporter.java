/*
 * Builds small event maps about video ads and sends them through StatsReporter under one shared
 * event name. Every map carries the ad type; the error variant adds the URL only when it is
 * non-empty.
 */
package ads.video;

import android.text.TextUtils;

import java.util.HashMap;

import app.statistics.StatsReporter;

public class VideoErrorReporter {

    public static void reportVideoEvent(int adType, String customEvent) {
        HashMap<String, Object> data = new HashMap<>(4);
        data.put("video_ad_type", adType);
        data.put("video_custom_event", customEvent);
        StatsReporter.reportEvent("ortb_video_data", data, 1);
    }

    public static void reportError(int adType, String errorType) {
        // Passing an empty string means no URL key is added.
        reportErrorWithUrl(adType, errorType, "");
    }

    public static void reportErrorWithUrl(int adType, String errorType, String errorUrl) {
        HashMap<String, Object> data = new HashMap<>(4);
        data.put("video_ad_type", adType);
        data.put("video_error_type", errorType);
        // TextUtils.isEmpty is true for both null and "", so neither adds the key.
        if (!TextUtils.isEmpty(errorUrl)) {
            data.put("video_error_url", errorUrl);
        }
        StatsReporter.reportEvent("ortb_video_data", data, 1);
    }
}
