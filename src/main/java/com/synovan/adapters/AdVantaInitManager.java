/*
 * Keeps one shared instance and initialises the platform off the caller's thread: a queued work
 * task loads the local ad configuration from a copy of the id set, then reports success with an
 * empty message.
 */
package com.synovan.adapters;

import android.content.Context;

import com.adv.advanta.net.config.AdvantaConfigManager;
import com.common.common.workmanager.WorkManagerHelper;
import com.common.common.workmanager.WorkTask;
import com.jh.sdk.AdsConfigManager;

import java.util.HashSet;

public class AdVantaInitManager extends BaseSdkInitManager {

	private static volatile AdVantaInitManager instance = null;

	/**
	 * Double-checked locking; the volatile field lets other threads see a fully built instance.
	 */
	public static AdVantaInitManager getInstance() {
		if (instance == null) {
			synchronized (AdVantaInitManager.class) {
				if (instance == null) {
					instance = new AdVantaInitManager();
				}
			}
		}
		return instance;
	}

	@Override
	public void initPlatforSDK(Context context) {
		WorkTask workerThread = new WorkTask("AdVantaInitManager-init-ads") {
			@Override
			protected void execute() {
				AdvantaConfigManager.initLocalAdConfig(new HashSet<>(AdsConfigManager.getInstance().getAdVantaSet()));
				AdVantaInitManager.this.OnInitSuccess("");
			}
		};

		WorkManagerHelper.enqueue(workerThread);
	}

}
