/*
 * Registers Pangle as a preload platform under two ids and starts it through PangleInitManager
 * when initAdsSdk is called.
 */
package com.synovan.adapters;

import android.app.Application;

public class PangleAdsApp extends DAUAdsApp {
    public static final int[] PLAT_IDS = new int[]{393, 439};

    @Override
    public int[] getPLAT_IDS() {
        return PLAT_IDS;
    }

    @Override
    public void initAdsSdk(Application application, String scriptName) {
        PangleInitManager.getInstance().initSDK(application, scriptName, null);
    }
}
