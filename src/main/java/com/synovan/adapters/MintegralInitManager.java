/*
 * Initializes the Mintegral (MBridge) SDK on the main thread after writing consent settings into
 * it, then forwards the init result to the inherited success and failure handlers. initPlatforSDK
 * is the entry point and moves to the main looper when needed. updatePrivacyStates separately sets
 * the COPPA flag from the age restriction check. A single lazily created instance holds the SDK
 * handle, which setBridgeSDK can replace before initialization.
 */
package com.synovan.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.common.common.UserAppHelper;
import com.jh.utils.AgeRestrictionUtil;
import com.jh.utils.ConsentManager;
import com.jh.utils.GdprUtil;
import com.mbridge.msdk.MBridgeSDK;
import com.mbridge.msdk.out.MBridgeSDKFactory;
import com.mbridge.msdk.out.SDKInitStatusListener;

import java.util.Map;

public class MintegralInitManager extends BaseSdkInitManager {
    private static volatile MintegralInitManager instance;
    private MBridgeSDK mBridgeSDK = MBridgeSDKFactory.getMBridgeSDK();

    //禁用配置该广告源的冻结广告位id
    private int[] PROHIBITED_ADZ_PLAT_ID = new int[]{15};

    public static MintegralInitManager getInstance() {
        if (instance == null) {
            synchronized (MintegralInitManager.class) {
                if (instance == null) {
                    instance = new MintegralInitManager();
                }
            }
        }
        return instance;
    }

    private MintegralInitManager() {
        TAG = "MintegralInitManager ";
    }

    @Override
    public int[] getProhibitedAdzPlatId() {
        return PROHIBITED_ADZ_PLAT_ID;
    }

    @Override
    public void initPlatforSDK(final Context context) {
        // On the main thread this runs inline; otherwise it posts to the main looper. Either way
        // initMtgSDK runs on the main thread, and in the posted case this call returns before init
        // starts.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            initMtgSDK(context);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    initMtgSDK(context);
                }
            });
        }
    }

    private void initMtgSDK(Context context) {
        boolean hasUserConsent = false;

        // When the GDPR check applies, consent is written only for EEA users: granted when
        // personalized ads are allowed, withheld otherwise. Outside the EEA nothing is set and
        // hasUserConsent stays false. When the check does not apply, full consent is granted.
        if (isExecuteStableGDPR(context)) {
            boolean isLocationEea = GdprUtil.getInstance().isLocationEea(context);
            boolean isAllowPersonalized = GdprUtil.getInstance().isAllowPersonalAds(context);

            if (isLocationEea) {
                if (isAllowPersonalized) {
                    hasUserConsent = true;
                    // now the user has consented for personalized ad-serving
                    mBridgeSDK.setUserPrivateInfoType(context, "authority_all_info", 1);
                    mBridgeSDK.setConsentStatus(context, 1);
                } else {
                    // Now the user has consented for non-personalized ad-serving
                    hasUserConsent = false;
                    mBridgeSDK.setUserPrivateInfoType(context, "authority_all_info", 0);
                    mBridgeSDK.setConsentStatus(context, 0);
                }
            }
        } else {
            hasUserConsent = true;
            // now the user has consented for personalized ad-serving
            mBridgeSDK.setUserPrivateInfoType(context, "authority_all_info", 1);
            mBridgeSDK.setConsentStatus(context, 1);
        }
        // hasUserConsent feeds only this log line.
        log(" UmpDialogUtil setHasUserConsent " + hasUserConsent + " getGDPRCustom " + ConsentManager.getInstance().getGDPRCustom()
                + " isLocationEea " + GdprUtil.getInstance().isLocationEea(context));

        // Builds the init map from the inherited FIRSTID and SECONDID. The SDK reports back
        // through the listener, and on failure the error text is kept in initErrorMsg.
        Map<String, String> mbConfigurationMap = mBridgeSDK.getMBConfigurationMap(FIRSTID, SECONDID);
        mBridgeSDK.init(mbConfigurationMap, context, new SDKInitStatusListener() {
            @Override
            public void onInitFail(String errorMsg) {
                initErrorMsg = errorMsg;
                OnInitFaile(errorMsg);
            }

            @Override
            public void onInitSuccess() {
                OnInitSuccess("");
            }
        });
    }

    @Override
    public void updatePrivacyStates() {
        boolean childDirected = AgeRestrictionUtil.isAgeRestrictedUser(); //年龄过滤
        setChildDirected(childDirected, UserAppHelper.getApplication());
    }

    /**
     * Uses the factory's SDK object rather than the mBridgeSDK field, and does nothing when no
     * context is available.
     */
    public void setChildDirected(boolean childDirected, Context context) {
        if (context != null) {
            MBridgeSDK sdk = MBridgeSDKFactory.getMBridgeSDK();
            sdk.setCoppaStatus(context, childDirected);
        }
    }

    /**
     * Affects initialization only if called before initMtgSDK runs, since that is the only place
     * the field is read.
     */
    public void setBridgeSDK(MBridgeSDK mBridgeSDK) {
        this.mBridgeSDK = mBridgeSDK;
    }
}
