/*
 * Registers the Nic SDK as a preload platform under five platform ids, starts it through
 * NicSdkManager, and forwards privacy updates only once that SDK reports it is initialized.
 */
package com.synovan.adapters;

import android.app.Application;

public class NicAdsApp extends DAUAdsApp {
    public static final int[] PLAT_IDS = new int[]{108, 807, 881, 144, 110};

    @Override
    public int[] getPLAT_IDS() {
        return PLAT_IDS;
    }

    @Override
    public void initAdsSdk(Application application, String scriptName) {
        NicSdkManager.getInstance().initSDK(application, scriptName, null);
    }

    @Override
    public void updatePrivacyStates() {
        if (NicSdkManager.getInstance().isInit()) {
            NicSdkManager.getInstance().updatePrivacyStates();
        }
    }
}
