/*
 * Keeps a process-wide registry of preload ad platforms. getAllAppPlatId instantiates each adapter
 * class listed under "app" and indexes it by every platform id it reports. setConfigPlatIdApp then
 * moves the configured adapters into the active and fast maps together with their unit ids.
 * Subclasses override the accessors and hooks, whose base versions are empty or return defaults.
 * getAllAppPlatId must run first, because lookups only match ids that are already indexed.
 */
package com.synovan.adapters;

import android.app.Application;
import android.text.TextUtils;

import com.common.common.LauncherUtil;
import com.jh.sdk.AdapterManager;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//预加载管理基类
public class DAUAdsApp {
    private static String TAG = "DAUAdsApp";
    public int[] PLAT_IDS = new int[0];//平台id
    //存储所有预加载广告平台
    private HashMap<Integer, DAUAdsApp> mAllAppList = new HashMap<Integer, DAUAdsApp>();
    //存储生效且生效的预加载广告平台
    private HashMap<DAUAdsApp, String> mAppsMap = new HashMap<DAUAdsApp, String>();
    /**
     * Subset of mAppsMap that holds only the apps whose platform id was flagged as fast during
     * getAllAppPlatId.
     */
    private HashMap<DAUAdsApp, String> mFastAppsMap = new HashMap<DAUAdsApp, String>();
    //存储预配置广告平台id
    private ArrayList<Integer> FAST_PLAT_IDS = new ArrayList<Integer>();

    static DAUAdsApp instance;

    public static DAUAdsApp getInstance() {
        if (instance == null) {
            synchronized (DAUAdsApp.class) {
                if (instance == null)
                    instance = new DAUAdsApp();
            }
        }
        return instance;
    }


    public void addUnitId(int platId, String adId, config.AdzConfig2 preloadConfig) {

    }

    public int[] getPLAT_IDS() {
        return PLAT_IDS;
    }

    //拿到所有的预加载广告
    public void getAllAppPlatId() {
        Map<String, List<Class>> map = AdapterManager.getInstance().getAdapterClass();
        List<Class> list = map.get("app");
        if (list == null || list.size() < 1) {
            //此渠道该广告类型下没有实现代码
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            try {
                // Each class needs a public no-argument constructor. One instance serves all of
                // its ids, a class that fails to build or cast is skipped, and a later class that
                // reports the same id replaces the earlier entry.
                Constructor constructor = list.get(i).getConstructor();
                DAUAdsApp app = (DAUAdsApp) constructor.newInstance();
                for (int idIndex = 0; idIndex < app.getPLAT_IDS().length; idIndex++) {
                    mAllAppList.put(app.getPLAT_IDS()[idIndex], app);
                    if (app.isFastApp()) {
                        FAST_PLAT_IDS.add(app.getPLAT_IDS()[idIndex]);
                    }
                }
            } catch (Exception e) {

            }
        }
    }

    //拿到所有的预加载广告平台
    public HashMap<Integer, DAUAdsApp> getAllApps() {
        return mAllAppList;
    }

    //准备加载的预加载广告平台
    public HashMap<DAUAdsApp, String> getAppsMap() {
        return mAppsMap;
    }

    public List<DAUAdsApp> getDAUAdsAppList() {
        List<DAUAdsApp> mList = new ArrayList<>();
        // Returns a fresh list, so callers cannot change the map through it; null keys are left
        // out.
        for (DAUAdsApp app : mAppsMap.keySet()) {
            if (app != null) {
                mList.add(app);
            }
        }
        return mList;
    }

    public HashMap<DAUAdsApp, String> getFastAppsMap() {
        return mFastAppsMap;
    }

    //预加载广告平台id赋值
    public void setConfigPlatIdApp(int platID, String unitId, config.AdzConfig2 preloadConfig) {
        // Ids above 10000 are reduced by integer division so they match the ids the adapters
        // report; for example, 10801 becomes 108.
        if (platID > 10000) {
            platID = platID / 100;
        }
        if (mAllAppList.containsKey(platID)) {
            DAUAdsApp app = mAllAppList.get(platID);
            app.addUnitId(platID, unitId, preloadConfig);
            // Every matching call passes its unit id to addUnitId, but the maps keep only the
            // first unit id seen for each app.
            if (!mAppsMap.containsKey(app)) {
                mAppsMap.put(app, unitId);
                if (FAST_PLAT_IDS.contains(platID)) {
                    mFastAppsMap.put(app, unitId);
                }
            }
        }
    }

    //特殊初始化脚本
    public void initAdsSdk(Application application, final String scriptName) {

    }


    public boolean isFastApp() {
        return false;
    }

    public void updatePrivacyStates() {

    }

    public void returnAge() {
        updatePrivacyStates();
    }

    protected boolean specialDelayInit(final String initAdParamHint) {
        // True only when the online value is non-empty and not "0". For example, "1" gives true,
        // while a missing value or "0" gives false.
        String params = LauncherUtil.getOnlineConfigParams(initAdParamHint);
        return !TextUtils.isEmpty(params) && !"0".equals(params);
    }
}
