/*
 * Reports a fixed list of four platform ids and routes SDK startup through VungleInitManager.
 * Privacy-state changes are forwarded only once that manager says it is initialized.
 */
package com.synovan.adapters;

import android.app.Application;

public class MolocoInitAdapter extends DAUAdsApp {

    public static final int [] PLAT_IDS = {111,790,195,196};

    @Override
    public int[] getPLAT_IDS() {
        return PLAT_IDS;
    }

    @Override
    public void initAdsSdk(Application application, String appkey) {
        VungleInitManager.getInstance().initSDK(application, appkey, null);
    }

    @Override
    public void updatePrivacyStates() {
        if (VungleInitManager.getInstance().isInit()){
            VungleInitManager.getInstance().updatePrivacyStates();
        }
    }
}
