/*
 * Registers platform id 678 with the ads app and delegates SDK initialisation and privacy updates
 * to the PlatformSdkManager singleton.
 */
package com.synovan.adapters;

import android.app.Application;

public class PlatformSdkAdapter extends DAUAdsApp {

	public static final int[] PLAT_IDS = {678};


	@Override
	public int[] getPLAT_IDS() {
		return PLAT_IDS;
	}

	@Override
	public void initAdsSdk(Application application, String key) {
		PlatformSdkManager.getInstance().initSDK(application, key, null);
	}

	@Override
	public void updatePrivacyStates() {
		// Privacy states are pushed only after the SDK has initialised.
		if (PlatformSdkManager.getInstance().isInit()) {
			PlatformSdkManager.getInstance().updatePrivacyStates();
		}
	}

}
