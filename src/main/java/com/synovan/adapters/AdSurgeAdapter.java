/*
 * Connects the app to the AdSurge SDK through one lazily created instance. initPlatforSDK builds
 * the init config from FIRSTID and starts the SDK. When the SDK reports success, it sets user
 * consent from the GDPR helpers and then signals the base manager through OnInitSuccess; on
 * failure it calls OnInitFaile. Once init has succeeded, reportAdsEventAdSurge uploads show or
 * click events for interstitial and rewarded ads. The online value adsurge_ads_report decides
 * whether those events are sent and how network names are mapped. updatePrivacyStates pushes the
 * app's age-restriction flag into the SDK's privacy settings.
 */
package com.synovan.adapters;

import android.content.Context;
import android.text.TextUtils;

import com.adsurge.adn.ads.AdSurgeAdError;
import com.adsurge.adn.ads.AdSurgePrivacyConfiguration;
import com.adsurge.adn.managers.AdSurgeAdSdk;
import com.adsurge.adn.managers.AdSurgeAdSdkInitConfig;
import com.adsurge.adn.managers.OnStartListener;
import com.common.common.LauncherUtil;
import com.common.common.UserAppHelper;
import com.common.common.utils.ValueUtils;
import com.jh.utils.AgeRestrictionUtil;
import com.jh.utils.GdprUtil;

import java.util.HashMap;
import java.util.UUID;

public class AdSurgeAdapter extends BaseSdkInitManager {
    private static AdSurgeAdapter instance;
    public static final String Adn_Name_Other = "Others";
    public static final String Adn_Name_AdSurge = "AdSurge";
    public static final int Event_Type_Show = 10001;
    public static final int Event_Type_Click = 10002;

    private static final String EVENT_ID = "event_id";
    private static final String UNIQUE_ID = "mediation_unique_id";
    private static final String TIMESTAMP = "timestamp";
    private static final String AD_SCENE = "ad_scene";
    private static final String ADN_NAME = "adn_name";
    private static final String REVENUE = "revenue";
    private static final String AD_UNIT_ID = "ad_unit_id";
    private static final String PLACEMENT_ID = "placement_id";
    private static final String TRACE_ID = "trace_id";

    private static final String Ad_Scene_Interstitial = "Interstitial";
    private static final String Ad_Scene_Rewarded = "Rewarded";


    /**
     * Double-checked locking creates the instance on the first call, and every later call returns
     * that same object, so state kept by the base manager is shared by all callers.
     */
    public static AdSurgeAdapter getInstance() {
        if (instance == null) {
            synchronized (AdSurgeAdapter.class) {
                if (instance == null) {
                    instance = new AdSurgeAdapter();
                }
            }
        }
        return instance;
    }

    private AdSurgeAdapter() {
        TAG = "SerafinoInitManager ";
    }

    @Override
    public void initPlatforSDK(Context context) {
        // The config carries the given context and the app id held in FIRSTID, and the SDK answers
        // on one of the two listener callbacks below.
        AdSurgeAdSdkInitConfig adSurgeAdSdkInitConfig = new AdSurgeAdSdkInitConfig.Builder()
                .setContext(context)
                .setAppId(FIRSTID)
                .build();

        try {
            AdSurgeAdSdk.getInstance().init(adSurgeAdSdkInitConfig, new OnStartListener() {
                @Override
                public void onStartComplete() {
                    log("onStartComplete");
                    // When the GDPR check applies, consent follows the user's personal-ads choice
                    // but is set only for EEA users, so a non-EEA user on this branch gets no
                    // consent call. When the check does not apply, consent is set to true.
                    if (isExecuteStableGDPR(context)) {
                        //true为在欧洲地区。使用gdpr相关信息
                        boolean euUser = GdprUtil.getInstance().isLocationEea(context);
                        boolean isAllowPersonalAds = GdprUtil.getInstance().isAllowPersonalAds(context);
                        if (euUser) {
                            if (isAllowPersonalAds) {
                                AdSurgePrivacyConfiguration.setUserConsent(true);
                            } else {
                                AdSurgePrivacyConfiguration.setUserConsent(false);
                            }
                        }
                    } else {
                        AdSurgePrivacyConfiguration.setUserConsent(true);
                    }

                    // Consent is set before success is signalled, so the privacy call always comes
                    // first.
                    OnInitSuccess("");
                }

                @Override
                public void onStartFailed(AdSurgeAdError adSurgeAdError) {
                    // A null error still fails init, with an empty message; otherwise the message
                    // joins code and text, so code 3 with message "x" gives "3 x".
                    String error = "";
                    if (adSurgeAdError != null) {
                        error = adSurgeAdError.getErrorCode() + " " + adSurgeAdError.getErrorMsg();
                    }
                    log("onStartFailed " + error);
                    OnInitFaile(error);
                }
            });
        } catch (Exception e) {
            // An exception thrown while starting the SDK becomes an init failure with a fixed
            // message instead of reaching the caller.
            OnInitFaile("internal error");
        }
    }

    /**
     * Nothing is reported unless init has succeeded, the online mode is non-zero, and the ad type
     * is 1 (Interstitial) or 4 (Rewarded).
     */
    public void reportAdsEventAdSurge(String uniqueId, int eventType, int adType, String adnName, double revenue) {
        if (!isInit()) {
            return;
        }
        String onlineValue = LauncherUtil.getOnlineConfigParams("adsurge_ads_report");
        // A missing or unparsable online value falls back to 0, which turns reporting off. The
        // values 1 and 2 pick the naming rule in parsePlatformName, and any other non-zero value
        // reports every network as Others.
        int callBackMode = ValueUtils.parseInt(onlineValue, 0);
        if (callBackMode == 0) {
            return;
        }

        if (adType != 1
                && adType != 4) {
            return;
        }

        HashMap<String, Object> paraMap = new HashMap<>(32);
        paraMap.put(EVENT_ID, eventType);
        // An empty unique id is replaced by a random UUID so that each upload still carries an id.
        paraMap.put(UNIQUE_ID, TextUtils.isEmpty(uniqueId) ? UUID.randomUUID().toString() : uniqueId);
        paraMap.put(TIMESTAMP, System.currentTimeMillis());
        //插屏或激励视频
        paraMap.put(AD_SCENE, getAdScene(adType));
        //广告平台名字
        paraMap.put(ADN_NAME, parsePlatformName(callBackMode, adnName));
        paraMap.put(REVENUE, revenue);
        // The map holds event id, unique id, timestamp in milliseconds, scene, network name and
        // revenue.
        AdSurgeAdSdk.getInstance().uploadInformation(paraMap);
    }

    /**
     * Maps 1 to Interstitial and 4 to Rewarded; any other type gives an empty string, but the
     * caller has already filtered those out.
     */
    private String getAdScene(int adType) {
        String adScene = "";
        switch (adType) {
            case 1:
                adScene = Ad_Scene_Interstitial;
                break;
            case 4:
                adScene = Ad_Scene_Rewarded;
                break;
            default:
                break;
        }
        return adScene;
    }

    // Mode 1 passes the network name through; mode 2 reports only AdSurge by name, everything else as Others
    private String parsePlatformName(int callBackMode, String adnName) {
        // An empty name returns Others before the mode is read, so even mode 1 never sends an
        // empty name.
        if (TextUtils.isEmpty(adnName)) {
            return Adn_Name_Other;
        }
        if (callBackMode == 1) {
            return adnName;
        } else if (callBackMode == 2) {
            // The mode 2 match is case-insensitive and partial. For "adsurge_bidding" the
            // lowercase name contains "adsurge", so AdSurge is returned, while "Mintegral" gives
            // Others.
            if (Adn_Name_AdSurge.equalsIgnoreCase(adnName)
                    || adnName.toLowerCase().contains(Adn_Name_AdSurge.toLowerCase())) {
                return Adn_Name_AdSurge;
            } else {
                return Adn_Name_Other;
            }
        } else {
            return Adn_Name_Other;
        }
    }

    public void setChildDirected(boolean isChildDirected, Context context) {
        // Passes the age-restriction flag straight to the SDK's privacy configuration.
        AdSurgePrivacyConfiguration.setAgeRestrictedUser(isChildDirected);
    }

    @Override
    public void updatePrivacyStates() {
        // Reads the current age-restriction state on every call, so calling this after that state
        // changes brings the SDK up to date.
        setChildDirected(AgeRestrictionUtil.isAgeRestrictedUser(), UserAppHelper.getApplication());
    }
}
