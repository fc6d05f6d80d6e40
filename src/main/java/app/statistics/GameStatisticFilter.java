/*
 * Decides whether analytics events should be reported and keeps the current game context, as one
 * process-wide instance. trackEvent is the entry point. UI/element and game_behavior events only
 * get a sampling answer. Other events update persisted start counts keyed by game, mode and level,
 * and refresh the current game, mode, level, difficulty, video and level name from their params.
 * They also add total_count and recent network status to params, and may become the recorded last
 * event. Sampling compares one persisted per-user ratio with ratios from online config, and the
 * getters and buildBaseParams expose the recorded context to callers.
 */
package app.statistics;

import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import com.android.volley.RequestStatusRecord;
import com.android.volley.VolleySingleton;
import com.common.common.LauncherUtil;
import com.common.common.UserAppHelper;
import com.common.common.utils.AppLogger;
import com.common.common.utils.DensityUtils;
import com.common.common.utils.SharedPreferencesUtil;
import com.common.common.utils.ValueUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import ads.interstitial.InterstitialCoolDownManager;
import appinfo.AppInfoHelper;
import codec.ConfigKeyProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameStatisticFilter {

    /**
     * Holds the caller's own map by reference, not a copy, so later changes the caller makes to it
     * show through getLastEventParams.
     */
    private HashMap<String, Object> lastEventParams;
    private int modeLevel;
    private String modeName;
    private String gameName;
    private String currentEvent;
    /**
     * Stays -1 until a start-type event is seen; see recordDifficulty.
     */
    private int modeDifficulty = -1;
    /**
     * Volatile so a value written by trackEvent is seen by getLevelName on another thread.
     */
    private volatile String levelName = "";
    private static volatile GameStatisticFilter instance;
    /**
     * Null until the online last_event_filter config has been parsed once; while null, no event is
     * excluded by it.
     */
    private List<String> onlineFilterEvents;
    private String mainGameName;
    private String videoName;
    /**
     * 0 means not yet loaded; getUserRatio fills it on first use.
     */
    private int userRatio = 0;

    private String TAG = "COM-StatisticFilter";

    /**
     * Fixed-size lists built once in the constructor and used only for membership checks.
     */
    private final List<String> gameEvents, videoEvents, payEvents, adEvents, appEvents, netStatusEvents;

    /**
     * Reparses only when the comma-separated config differs from the last string parsed, and trims
     * each entry, so "a, b" yields [a, b]. An empty config keeps whatever list was loaded before.
     */
    private void loadEventFilter() {
        String eventFilter = LauncherUtil.getOnlineConfigParams("last_event_filter");
        if (!TextUtils.isEmpty(eventFilter) && !eventFilter.equals(lastFilterString)) {
            if (TextUtils.isEmpty(eventFilter)) {
                return;
            }
            try {
                String[] filterArray = eventFilter.split(",");
                List<String> filterEvents = new ArrayList<>(Arrays.asList(filterArray));
                for (int i = 0; i < filterEvents.size(); i++) {
                    filterEvents.set(i, filterEvents.get(i).trim());
                }
                onlineFilterEvents = filterEvents;
                // Stored only after a successful parse, so a failed parse is attempted again on
                // the next call.
                lastFilterString = eventFilter;

                AppLogger.log(TAG, "在线参数下发的last event过滤列表为 = " + onlineFilterEvents.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Double-checked locking; the volatile instance field keeps a half-built object from being
     * published to other threads.
     */
    public static GameStatisticFilter getInstance() {
        if (instance == null) {
            synchronized (GameStatisticFilter.class) {
                if (instance == null) {
                    instance = new GameStatisticFilter();
                }
            }
        }
        return instance;
    }

    /**
     * Field initializers run before the constructor body, so this is already "" when the
     * constructor calls loadEventFilter.
     */
    private String lastFilterString = "";


    private GameStatisticFilter() {

        gameEvents = Arrays.asList("gaming", "mode_gaming", "level_gaming",
                "app_run", "ui_open", "ui_close", "element_use", "game_background");

        videoEvents = Arrays.asList("video_show", "video_click", "video_play", "video_success",
                "video_unable", "", "video_fail");

        payEvents = Arrays.asList("pay_show", "pay_click", "pay_success", "pay_fail",
                "resume_request", "resume_success", "subscriptions_cancel", "subscriptions_over", "subscriptions_renew");

        adEvents = Arrays.asList(ConfigKeyProvider.decode(new byte[]{}, new byte[]{}), "ads_revenue",
                ConfigKeyProvider.decode(new byte[]{}, new byte[]{}),
                ConfigKeyProvider.decode(new byte[]{}, new byte[]{}), "ad_success_duration",
                ConfigKeyProvider.decode(new byte[]{}, new byte[]{}), "inters_show_level", "inters_click_level"
                , "video_click_level", "Insertads_all", "Insertads_select", "Insertads_show", "Insertads_nonet", "Insertads_nonet_permission",
                "stay_ad", "stay_ads_show", "stay_ads_click", "stay_ads_destory"
                , "stay_receiver", "stay_service", "staty_activity", "stay_permission");

        appEvents = Arrays.asList("app_open", "start_act", "game_act", "app_home", "app_run_level", "app_close", "app_foreground",
                "app_background", "start_act_exception", ConfigKeyProvider.decode(new byte[]{}, new byte[]{}),
                "app_permisssion_agree", "get_config", "ads_revenue", "ads_user_value");

        netStatusEvents = Arrays.asList("app_open", "insert_select", "insert_show",
                "insert_close", "video_click", "video_play", "video_success", "video_fail",
                ConfigKeyProvider.decode(new byte[]{}, new byte[]{}),
                ConfigKeyProvider.decode(new byte[]{}, new byte[]{}),
                "click_ad_cover_view", "terminate_ad_activity", "block_auto_popup_ad", "report_exception_vc_activity", "max_init_event",
                "app_exception", "user_feedback", "ad_game_reward");

        // Loads the online filter once at creation; applyEventFilter reloads it later on app_home
        // and app_run.
        loadEventFilter();
    }

    private void log(String text) {
        AppLogger.log(TAG, text);
    }

    /**
     * 广告上报采样
     */
    public boolean isAdReportSampled() {
        // A missing or zero AdReportRatio turns reporting off. Otherwise the user is sampled when
        // their ratio is at most the online value: with 30, a user at 25 is in and a user at 31 is
        // out.
        int mRatio = getUserRatio();
        int mOnlineRatio = ValueUtils.toInt(LauncherUtil.getOnlineConfigParams("AdReportRatio"), 0);
        log("AdReportRatio,mRatio:" + mRatio + ",AdReportRatio:" + mOnlineRatio);
        if (mOnlineRatio == 0) {
            return false;
        }
        return mRatio <= mOnlineRatio;
    }

    public boolean isUIAndElementSampled() {
        int mRatio = getUserRatio();
        int mOnlineRatio = ValueUtils.toInt(LauncherUtil.getOnlineConfigParams("UIAndElementRatio"), 0);
        log("UIAndElementFilter,mRatio:" + mRatio + ",UIAndElementRatio:" + mOnlineRatio);
        if (mOnlineRatio == 0) {
            return false;
        }
        return mRatio <= mOnlineRatio;
    }

    /**
     * A stored 0 means no ratio has been assigned. A random value from DensityUtils.randomInt(1,
     * 100) is then drawn and persisted, so the same user stays in or out of every sample across
     * launches.
     */
    public int getUserRatio() {
        if (userRatio == 0) {
            userRatio = SharedPreferencesUtil.getInstance().getInt(UserAppHelper.getApplication(), "app_user_ratio", 0);
            if (userRatio == 0) {
                userRatio = DensityUtils.randomInt(1, 100);
                SharedPreferencesUtil.getInstance().setInt(UserAppHelper.getApplication(), "app_user_ratio", userRatio);
            }
        }
        return userRatio;
    }

    public int getModeLevel() {
        return modeLevel;
    }

    public String getLevelName() {
        // Guards against a null value reaching callers, who always get at least "".
        return levelName == null ? "" : levelName;
    }

    /**
     * 游戏行为事件采样
     */
    public boolean isGameBehaviorSampled() {
        int mRatio = getUserRatio();
        int mOnlineRatio = ValueUtils.toInt(LauncherUtil.getOnlineConfigParams("GameBehaviorRatio"), 0);
        log("GameBehaviorRatio,mRatio:" + mRatio + ",GameBehaviorRatio:" + mOnlineRatio);
        if (mOnlineRatio == 0) {
            return false;
        }
        return mRatio <= mOnlineRatio;
    }

    public String getModeName() {
        return modeName;
    }

    public HashMap<String, Object> getLastEventParams() {
        return lastEventParams;
    }

    // 构建包含游戏基础参数的 params
    public HashMap<String, Object> buildBaseParams() {
        // Returns a new map on each call. Empty names become "undefine", and mode_level is 0 until
        // a level has been recorded.
        HashMap<String, Object> baseParams = new HashMap<>();
        if (!TextUtils.isEmpty(gameName)) {
            baseParams.put("game_name", gameName);
        } else {
            baseParams.put("game_name", "undefine");
        }
        if (!TextUtils.isEmpty(modeName)) {
            baseParams.put("mode_name", modeName);
        } else {
            baseParams.put("mode_name", "undefine");
        }
        baseParams.put("mode_level", modeLevel);
        return baseParams;
    }

    public String getGameName() {
        return gameName;
    }

    public int getDifficulty() {
        return modeDifficulty;
    }

    /**
     * Only these four start-type events overwrite the difficulty. One that lacks mode_difficulty
     * sets the -1 fallback.
     */
    private void recordDifficulty(String event, HashMap<String, Object> params) {
        if ("start".equals(event)
                || "mode_start".equals(event)
                || "game_start".equals(event)
                || "game_continue".equals(event)) {
            modeDifficulty = ValueUtils.toInt(params.get("mode_difficulty"), -1);
        }
    }

    /**
     * Any event in videoEvents overwrites videoName, even one without a video_name param.
     */
    private void recordVideoName(String event, HashMap<String, Object> params) {
        if (videoEvents.contains(event)) {
            videoName = ValueUtils.toStringValue(params.get("video_name"));
        }
    }

    /**
     * app_home and app_run trigger a reload of the online filter, but both are in the built-in
     * lists, so neither is ever recorded itself.
     */
    private void applyEventFilter(String event, HashMap<String, Object> params) {
        if ("app_home".equals(event) || "app_run".equals(event)) {
            loadEventFilter();
        }
        // 游戏流程、支付、广告和App流程事件不记录为最后事件
        if (!gameEvents.contains(event) && !payEvents.contains(event) && !adEvents.contains(event) && !appEvents.contains(event)) {
            // An event that passes the built-in lists can still be excluded by the online list.
            if (onlineFilterEvents != null && onlineFilterEvents.contains(event)) {
                // 在线参数里面下发的过滤事件，不再更新
                log("current event is filter by online filter, event = " + event);
                return;
            }
            currentEvent = event;
            lastEventParams = params;
        }
    }

    /**
     * The recent request record is fetched first. The two keys are added only when a record exists
     * and the event is in netStatusEvents.
     */
    private void attachRecentNetStatus(String event, HashMap<String, Object> params) {
        RequestStatusRecord.RecentStatus recentRequestInfo = VolleySingleton.getRecentRequestInfo();
        if (recentRequestInfo == null) {
            return;
        }
        if (!netStatusEvents.contains(event)) {
            return;
        }
        params.put("recent_net_status", recentRequestInfo.getRequestSuccess());
        params.put("recent_net_bizname", recentRequestInfo.getBizName());
    }

    /**
     * 记录当前关卡名称
     */
    private void recordLevelName(String event, HashMap<String, Object> params) {
        // Only game_start sets the level name; game_continue and level_gaming leave it unchanged.
        if ("game_start".equals(event)) {
            levelName = ValueUtils.toStringOrDefault(params.get("mode_level_name"), "");
        }
    }

    /**
     * 返回是否需要上报
     */
    public boolean trackEvent(String event, HashMap<String, Object> params, int... eventParamPosition) {
        if (event.equals("ui_open") || event.equals("ui_close") || event.equals("element_use")) {
            return isUIAndElementSampled();
        }
        if ("game_behavior".equals(event)) {
            return isGameBehaviorSampled();
        }

        // start increments the per-game counter and gaming only reads it. After two starts of
        // "chess", a gaming event reports total_count 2.
        if (event.equals("start") || event.equals("gaming")) {
            String gameName = ValueUtils.toStringOrDefault(params.get("game_name"), "");
            params.put("total_count", incrementCount(gameName, event.equals("start")));
            if (event.equals("start")) {
                // When the game changes, the mode and level are cleared so the getters never pair
                // the new game with the old game's mode.
                if (this.gameName != null && !this.gameName.equals(gameName)) {
                    //上次结束事件的游戏和当前游戏不同,模式和关卡使用默认值
                    this.modeName = "";
                    modeLevel = 0;
                }
                this.gameName = gameName;
            }
        }

        if (event.equals("mode_start") || event.equals("mode_gaming")) {
            String gameName = ValueUtils.toStringOrDefault(params.get("game_name"), "");
            String modeName = ValueUtils.toStringOrDefault(params.get("mode_name"), "");
            // For game "chess" and mode "blitz" the key is "chess_blitz". An empty game name gives
            // the key "", which every such event shares.
            String modeId = TextUtils.isEmpty(gameName) ? "" : gameName + "_" + modeName;
            params.put("total_count", incrementCount(modeId, event.equals("mode_start")));
            if (event.equals("mode_start")) {
                // When the mode changes, the level goes back to 0. While modeName is still null
                // nothing is reset.
                if (this.modeName != null && !this.modeName.equals(modeName)) {
                    modeLevel = 0;
                }
                this.gameName = gameName;
                this.modeName = modeName;
            }
        }

        if (event.equals("game_start") || event.equals("level_gaming")
                || event.equals("game_continue")) {
            String gameName = ValueUtils.toStringOrDefault(params.get("game_name"), "");
            String modeName = ValueUtils.toStringOrDefault(params.get("mode_name"), "");
            int modeLevel = ValueUtils.toInt(params.get("mode_level"), 0);
            // Game "chess", empty mode and level 3 give "chess_3". With both names empty the key
            // is just "3".
            String levelId = (TextUtils.isEmpty(gameName) ? "" : gameName + "_") +
                    (TextUtils.isEmpty(modeName) ? "" : modeName + "_") + modeLevel;
            // Only game_start increments the counter; level_gaming and game_continue report the
            // stored count.
            params.put("total_count", incrementCount(levelId, event.equals("game_start")));
            // game_continue adopts the game, mode and level like game_start does, but it does not
            // increment the counter.
            if (event.equals("game_start") || event.equals("game_continue")) {
                this.gameName = gameName;
                this.modeName = modeName;
                this.modeLevel = modeLevel;
            }
        }

        recordVideoName(event, params);
        recordDifficulty(event, params);

        // Runs for every event that got past the sampling branches at the top.
        InterstitialCoolDownManager.getInstance().onAdEvent(event);
        recordLevelName(event, params);
        attachRecentNetStatus(event, params);

        // 游戏流程和游戏UI、广告、支付流程事件，不能被overwrite
        boolean canOverWrite = StatsReporter.hasFlag(1, eventParamPosition);
        // The last-event update runs only when StatsReporter.hasFlag(1, eventParamPosition) is
        // true. Otherwise currentEvent and lastEventParams stay as they were.
        if (canOverWrite) {
            applyEventFilter(event, params);
        }

        return true;
    }

    /**
     * Replaced as a whole by setProperties and handed out by reference through getProperties.
     */
    private final HashMap<String, Object> properties = new HashMap<>(4);

    public HashMap<String, Object> getProperties() {
        return properties;
    }

    /**
     * The map is cleared first, so empty input, "{}" or malformed JSON all leave it empty. Gson
     * reads JSON numbers in a Map<String, Object> as Double.
     */
    public void setProperties(String propertiesData) {
        properties.clear();
        if (TextUtils.isEmpty(propertiesData) || "{}".equals(propertiesData)) {
            return;
        }
        try {
            Map<String, Object> parsedMap = new Gson().fromJson(propertiesData, new TypeToken<Map<String, Object>>() {
            }.getType());
            if (parsedMap != null && !parsedMap.isEmpty()) {
                properties.putAll(parsedMap);
            }
        } catch (Exception e) {
            log("parse properties failed, properties: " + propertiesData);
        }
    }

    /**
     * Counters are stored under the GAME_PARAM tag. The method returns the new value when save is
     * true and the stored value otherwise, 0 for an unseen key.
     */
    private int incrementCount(String key, boolean save) {
        int number = SharedPreferencesUtil.getInstance().getIntWithTag("GAME_PARAM", key, 0);
        if (save) {
            ++number;
            SharedPreferencesUtil.getInstance().setIntWithTag("GAME_PARAM", key, number);
        }
        log(key + " count:" + number);
        return number;
    }

    public String getCurrentEvent() {
        return currentEvent;
    }

    public String getVideoName() {
        return videoName;
    }

    /**
     * Cached once it has been read. If the lookup throws, for example because there is no
     * metaData, the value stays null and is looked up again on the next call.
     */
    public String getMainGameName() {
        if (mainGameName == null) {
            try {
                ApplicationInfo appInfo = AppInfoHelper.getApplicationInfo(UserAppHelper.getApplication());
                // A missing MAIN_GAME_NAME entry gives "" rather than null.
                mainGameName = appInfo.metaData.get("MAIN_GAME_NAME") == null ? "" : ValueUtils.toStringValue(appInfo.metaData.get("MAIN_GAME_NAME"));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return mainGameName;
    }
}
