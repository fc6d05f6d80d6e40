/*
 * Supplies the advertising id from Play services, kept in SharedPreferences under
 * IDS_INFO_FETCHED_gaid. initGaid loads the cached id into the field, then asks Play services for
 * the current one and passes it to cacheValue. cacheValue stores it and notifies
 * StatisticsReporter only when it differs from the saved value. getGAID hands out the field only
 * while ads are enabled.
 */
package app.analytics;

import android.text.TextUtils;

import com.common.common.UserAppHelper;
import com.common.common.utils.AppLogger;
import com.common.common.utils.SharedPreferencesUtil;
import com.common.route.gaid.GaidProvider;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

import ads.AdsSwitch;

import statistics.StatisticsReporter;

public class GaidProviderImpl implements GaidProvider {
    private String logTag = "GaidProviderImp";
    private String gaid;

    @Override
    public void initGaid() {
        // The cached value is loaded first, so getGAID still has the last known id if the fetch
        // below throws.
        gaid = getCachedGaid("gaid");
        try {
            // getAdvertisingIdInfo blocks on Play services and must not run on the main thread, so
            // initGaid needs a background caller.
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(UserAppHelper.getApplication());
            cacheValue("gaid", adInfo.getId());
        } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
            e.printStackTrace();
            UserAppHelper.logWithTag(logTag, "获取GAID异常");
        }
    }

    @Override
    public String getGAID() {
        // Returns null whenever AdsSwitch is off, even if an id is held.
        if (AdsSwitch.isEnabled()){
             return gaid;
        }else {
            return null;
        }
    }

    public static String getCachedGaid(String key) {
        if (!TextUtils.isEmpty(key)) {
            String prefKey = "IDS_INFO_FETCHED_" + key;
            return SharedPreferencesUtil.getInstance().getString(UserAppHelper.getApplication(), prefKey, null);
        }
        return null;
    }

    public void cacheValue(String key, String newGaid) {
        // A null id or empty key changes nothing; an id equal to the saved one skips the write and
        // the onIdsUpdated notification.
        if (newGaid != null && !TextUtils.isEmpty(key)) {
            String prefKey = "IDS_INFO_FETCHED_" + key;
            String savedGaid = SharedPreferencesUtil.getInstance().getString(UserAppHelper.getApplication(), prefKey, null);
            if (TextUtils.isEmpty(savedGaid) || !savedGaid.equals(newGaid)) {
                AppLogger.log("满足" + key + "存储条件");
                this.gaid = newGaid;
                SharedPreferencesUtil.getInstance().setString(UserAppHelper.getApplication(), prefKey, newGaid);
                StatisticsReporter.onIdsUpdated();
            }
        }
    }
}
