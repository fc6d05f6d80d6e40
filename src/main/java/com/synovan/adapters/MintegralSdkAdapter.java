/*
 * Exposes a fixed pair of platform ids and routes SDK initialisation and privacy-state updates to
 * the AdSurgeSdkManager singleton, skipping privacy updates until that manager reports it is
 * initialised.
 */
package com.synovan.adapters;

import android.app.Application;

public class MintegralSdkAdapter extends AdsSdkAdapter{
    public static final int[] PLAT_IDS = {419, 420};

    @Override
    public int[] getPLAT_IDS() {
        return PLAT_IDS;
    }
    @Override
    public void initAdsSdk(Application application, String appId) {
        AdSurgeSdkManager.getInstance().initSDK(application, appId, null);

    }

    @Override
    public void updatePrivacyStates() {
        if(!AdSurgeSdkManager.getInstance().isInit()){
            return;
        }
        AdSurgeSdkManager.getInstance().updatePrivacyStates();

    }
}
