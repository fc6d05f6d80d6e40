/*
 * Holds the process-wide Unity Ads setup for the ad platform layer. getInstance lazily builds one
 * shared manager, and initPlatforSDK writes GDPR consent metadata before calling
 * UnityAds.initialize with FIRSTID from the base class. Any initialization failure is recorded for
 * getError and getMessage. updatePrivacyStates separately writes the child-directed flag through
 * setChildDirected.
 */
package com.synovan.adapters;

import android.content.Context;

import com.common.common.UserAppHelper;
import com.jh.utils.AgeRestrictionUtil;
import com.jh.utils.ConsentManager;
import com.jh.utils.GdprUtil;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MetaData;

public class UnityAdsInitManager extends BaseSdkInitManager {
    private static final String CHILD_DIRECTED_DATA_KEY = "user.nonbehavioral";
    static UnityAdsInitManager instance;
    private UnityAds.UnityAdsInitializationError mError = null;
    private String mMessage;
    // 禁止的广告位平台id
    private int[] PROHIBITED_ADZ_PLAT_ID = {6};

    private UnityAdsInitManager() {
        TAG = "UnityInitManager ";
    }

    public static UnityAdsInitManager getInstance() {
        if (instance == null) {
            synchronized (UnityAdsInitManager.class) {
                // Checked again inside the lock so that two threads racing past the first check
                // create only one instance.
                if (instance == null) {
                    instance = new UnityAdsInitManager();
                }
            }
        }
        return instance;
    }

    public UnityAds.UnityAdsInitializationError getError() {
        return this.mError;
    }

    public String getMessage() {
        return this.mMessage;
    }

    /**
     * Returns the fixed list of blocked adz platform ids, here the single id 6.
     */
    @Override
    public int[] getProhibitedAdzPlatId() {
        return PROHIBITED_ADZ_PLAT_ID;
    }

    @Override
    public void initPlatforSDK(Context context) {
        // hasUserConsent only feeds the log below; Unity receives consent through the metadata
        // writes.
        boolean hasUserConsent = true;
        // With the stable GDPR flow, a user inside the EEA gets consent true or false according to
        // the personal-ads permission, and a user outside it gets no metadata write; without that
        // flow, consent true is always written.
        if (isExecuteStableGDPR(context)) {
            boolean isEea = GdprUtil.getInstance().isLocationEea(context);
            boolean isAllowPersonalAds = GdprUtil.getInstance().isAllowPersonalAds(context);
            if (isEea) {
                MetaData gdprMetaData = new MetaData(context);
                if (isAllowPersonalAds) {
                    gdprMetaData.set("gdpr.consent", true);
                } else {
                    gdprMetaData.set("gdpr.consent", false);
                    hasUserConsent = false;
                }
                gdprMetaData.commit();
            } else {
                hasUserConsent = false;
            }
        } else {
            MetaData gdprMetaData = new MetaData(context);
            gdprMetaData.set("gdpr.consent", true);
            gdprMetaData.commit();
        }
        log(" UmpDialogUtil setHasUserConsent " + hasUserConsent
                + " getGDPRCustom "
                + ConsentManager.getInstance().getGDPRCustom()
                +" isLocationEea "+GdprUtil.getInstance().isLocationEea(context));
        UnityAds.initialize(context, FIRSTID, new IUnityAdsInitializationListener() {
            @Override
            public void onInitializationComplete() {
                OnInitSuccess("");
            }

            @Override
            public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
                // Failure details are kept both in the base initErrorMsg and in the fields read by
                // getError and getMessage.
                UnityAdsInitManager.this.initErrorMsg = message;
                mError = error;
                mMessage = message;
                OnInitFaile(message);
            }
        });
    }

    public void setChildDirected(boolean childDirected, Context context) {
        // A null context skips the write.
        if (context != null) {
            MetaData metaData = new MetaData(context);
            metaData.set(CHILD_DIRECTED_DATA_KEY, childDirected);
            metaData.commit();
        }
    }

    @Override
    public void updatePrivacyStates() {
        /**
         * 设置应用是否面向儿童
         */
        boolean childDirected = AgeRestrictionUtil.isAgeRestrictedUser();
        // The application context is used so the flag can be written without an activity.
        Context application = UserAppHelper.getApplication();

        setChildDirected(childDirected, application);
    }
}
