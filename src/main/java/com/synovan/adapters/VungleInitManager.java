/*
 * Initialises the Vungle SDK through a lazily created shared instance and sets its privacy flags.
 * initPlatforSDK starts the SDK with the application context and FIRSTID. On success it sets the
 * GDPR status from the consent state before reporting success; on error it records the message and
 * reports failure. updatePrivacyStates applies the age restriction as the COPPA status.
 */
package com.synovan.adapters;

import android.content.Context;

import androidx.annotation.NonNull;

import com.common.common.UserAppHelper;
import com.jh.utils.AgeRestrictionHelper;
import com.jh.utils.ConsentHelper;
import com.jh.utils.GdprConfigManager;
import com.vungle.ads.InitializationListener;
import com.vungle.ads.VungleAds;
import com.vungle.ads.VungleError;
import com.vungle.ads.VunglePrivacySettings;

public class VungleInitManager extends BaseSdkInitManager {
    private static VungleInitManager instance;
    /**
     * Returned by getProhibitedAdzPlatId; holds a single id.
     */
    private int[] PROHIBITED_ADZ_PLAT_ID = {7};

    public static VungleInitManager getInstance() {
        if (instance == null) {
            synchronized (VungleInitManager.class) {
                if (instance == null) {
                    instance = new VungleInitManager();
                }
            }
        }
        return instance;
    }

    private VungleInitManager() {
        TAG = "VungleInitManager " ;
    }

    @Override
    public int[] getProhibitedAdzPlatId() {
        return PROHIBITED_ADZ_PLAT_ID;
    }

    @Override
    public void initPlatforSDK(Context ctx) {
        // Initialized with the application context, not the activity
        try {
            // Exceptions thrown by the init call itself are only logged, so neither success nor
            // failure is reported for them.
            VungleAds.init(UserAppHelper.getApplication().getApplicationContext(), FIRSTID, new InitializationListener() {

                @Override
                public void onSuccess() {

                    boolean hasUserConsent = true ;
                    // When the stable GDPR flow applies, the status follows personal-ads
                    // permission only for users in the EEA, and outside the EEA no status is set;
                    // without that flow the status is set to true.
                    if(isExecuteStableGDPR(ctx)){
                        boolean isLocationEea = ConsentHelper.getInstance().isLocationEea(ctx) ;

                        boolean canRequestAds = ConsentHelper.getInstance().isAllowPersonalAds(ctx) ;
                        if(isLocationEea){
                            VunglePrivacySettings.setGDPRStatus(canRequestAds, "");
                        }else{
                            hasUserConsent = false ;
                        }

                    }else{
                        VunglePrivacySettings.setGDPRStatus(true, "");

                    }

                    log(" UmpDialogUtil setHasUserConsent "+hasUserConsent + " getGDPRCustom " + GdprConfigManager.getInstance().getGDPRCustom()
                            + " isLocationEea " + ConsentHelper.getInstance().isLocationEea(ctx)
                    );

                    OnInitSuccess("");
                }

                @Override
                public void onError(@NonNull VungleError vungleError) {
                    // The message is recorded before failure is reported so it is available
                    // alongside it.
                    if (vungleError != null) {
                        initErrorMsg = vungleError.getErrorMessage();
                    }
                    OnInitFaile(vungleError);
                }
            });
        } catch (Exception e) {
            log(e.getLocalizedMessage());
        }
    }




    @Override
    public void updatePrivacyStates() {
        setChildDirected(AgeRestrictionHelper.isAgeRestrictedUser());
    }

    public void setChildDirected(boolean tagFor) {
        VunglePrivacySettings.setCOPPAStatus(tagFor);
    }
}
