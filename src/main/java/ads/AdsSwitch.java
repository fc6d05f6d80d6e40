/*
 * Decides whether ads run by fetching the application's meta-data Bundle and reading one boolean
 * from it.
 */
package ads;

import android.os.Bundle;

import com.common.common.UserAppHelper;

import appinfo.AppInfoHelper;

/**
 * Whether this build of the app runs ads: the manifest meta-data "ADS_SWITCH", on when absent.
 */
public class AdsSwitch {
    public static boolean isEnabled() {
        Bundle metaData = AppInfoHelper.getApplicationInfo(UserAppHelper.getApplication()).metaData;
        // A null Bundle means the manifest declares no meta-data at all, and that also counts as
        // on.
        return metaData == null || metaData.getBoolean("ADS_SWITCH", true);
    }
}
