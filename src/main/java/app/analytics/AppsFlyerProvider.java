/*
 * Wraps the AppsFlyer SDK in a lazily created singleton that configures it, starts it and sends it
 * analytics events. init stores the application and the delay flag, then calls initSdk. initSdk
 * registers a conversion listener, sets device identifiers and the log level, then either sets a
 * customer user id or tells the SDK to wait for one, and finally starts the SDK. With a delayed
 * init, delayDone stays false until finishDelayedInit (the 240 s timer) or triggerDelayedInit
 * supplies the customer id; until then revenue, time-level and next-day events return early. After
 * start reports its outcome, scheduleRetry polls for the SDK id and caches it in shared
 * preferences.
 */
package app.analytics;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.appsflyer.AFLogger;
import com.appsflyer.AppsFlyerConsent;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.common.common.LauncherUtil;
import com.common.common.UserApp;
import com.common.common.ConstantReader;
import com.common.common.utils.DevicesUtils;
import com.common.common.utils.AppExitHelper;
import com.common.common.utils.SharedPreferencesUtil;
import com.common.common.utils.ValueUtils;
import com.common.common.utils.UnionIdUtils;
import com.common.common.utils.AppLogger;
import com.common.common.utils.ChannelUtil;
import com.common.common.utils.DesCipher;
import com.common.common.utils.EncodingUtils;
import com.common.common.utils.LaunchDayTracker;

import java.util.HashMap;
import java.util.Map;

import app.statistics.StatisticsReporter;
import codec.ConfigKeyProvider;

public class AppsFlyerProvider {

    /**
     * Created on the first getInstance call and then shared by every caller.
     */
    private static AppsFlyerProvider instance;
    private static final String configKey = ConfigKeyProvider.decode(new byte[]{}, new byte[]{});
    /**
     * Set to true at the end of initSdk, just before the SDK starts, so any later init call only
     * logs and returns.
     */
    protected boolean initialized = false;
    /**
     * Filled by fetchAppsFlyerId from preferences or from the SDK; while it is empty the retry
     * loop keeps polling.
     */
    protected String appsFlyerId;
     public static final String logTag = ConfigKeyProvider.decode(new byte[]{}, new byte[]{});
    /**
     * Gates trackRevenue, trackTimeLevel and trackNextDayStart. startAppsFlyer sets it to
     * !delayInit, so it is true at once without a delay; otherwise finishDelayedInit or
     * triggerDelayedInit sets it.
     */
    private boolean delayDone = false;
    /**
     * Whichever of the timer or the manual trigger runs first sets this, so the customer-id
     * handoff happens once.
     */
    private boolean delayReported = false;
    private boolean delayInit = false;
    /**
     * Bound to the main looper, so the retry polls and the delayed finish run on the main thread.
     */
    private Handler mainHandler;

    /**
     * Milliseconds between process start and the SDK start call; -1 until computed, and stays -1
     * below API 24.
     */
    private volatile long processStartOffset = -1L;
    private Application application;
    /**
     * time of call to start()
     */
    private volatile long initStartTime;


    /**
     * getInstance synchronizes on the Class object returned by lock.getClass(), not on this
     * instance itself.
     */
    private static final Object lock = new Object();
    /**
     * Null means the online switch has not been read yet; isEventReportEnabled caches the first
     * reading for the life of the process.
     */
    Boolean reportEventEnabled;

    public AppsFlyerProvider() {
        // Starting at the maximum makes the first scheduleRetry post with zero delay.
        this.retryCount = maxRetryCount;
        this.mainHandler = new Handler(Looper.getMainLooper());
        initialized = false;
        delayReported = false;
        delayDone = false;
        delayInit = false;
    }

    private void startAppsFlyer() {
        // Prefers the tracked current context and falls back to the application stored by init, so
        // init must have run first.
        ContextWrapper ctx = com.common.common.act.v2.ActivityTracker.getInstance().getCurrentContext();
        if (ctx == null) {
            ctx = application;
        }
        initStartTime = SystemClock.elapsedRealtime();
        processStartOffset = calcStartOffset(initStartTime);
        // The dev key was already passed to init, so start gets null in its place; both outcomes
        // report and then begin polling for the id.
        AppsFlyerLib.getInstance().start(ctx, null, new AppsFlyerRequestListener() {
            @Override
            public void onSuccess() {
                reportCallback("track_init", "success", null,null,null);
                scheduleRetry();
            }

            @Override
            public void onError(int errCode, @NonNull String error) {
                reportCallback("track_init", "fail", null, errCode + "",error);
                scheduleRetry();

            }
        });
        // Without a delay, tracking is allowed as soon as start has been issued, without waiting
        // for its callback.
        delayDone = !delayInit;
    }



    protected static void logInfo(String msg) {
        AppLogger.info("COM-AppsFlyerProvider", msg);
    }

    /**
     * Forwards to debug level; used for the many flow traces in this class.
     */
    protected static void logMessage(String msg) {
        logDebug(msg);
    }

    protected static void logDebug(String msg) {
        AppLogger.debug("COM-AppsFlyerProvider", msg);
    }



    /**
     * Double-checked lazy creation: the unsynchronized check avoids locking once the instance
     * exists.
     */
    public static AppsFlyerProvider getInstance() {
        if (instance == null) {
            synchronized (lock.getClass()) {
                if (instance == null) {
                    instance = new AppsFlyerProvider();
                }
            }
        }
        return instance;
    }

    /**
     * Builds the extras for an af_callback event and adds only the non-empty fields. errorType
     * must parse as an int; otherwise its stack trace is printed and the field is dropped. A
     * message longer than 200 characters is cut to its first 198, so a 250-character error is sent
     * as 198 characters, while one of exactly 200 is kept whole.
     */
    private void reportCallback(String type, String status, String eventName, String errorType, String errorMsg) {
        Map<String, Object> extras = new HashMap<>();
        extras.put("type", type);
        if (!TextUtils.isEmpty(status)) {
            extras.put("status", status);
        }
        if (!TextUtils.isEmpty(eventName)) {
            extras.put("name", eventName);
        }
        if (!TextUtils.isEmpty(errorType)) {
            try {
                int value = Integer.parseInt(errorType);
                extras.put("errotype", value);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        if (!TextUtils.isEmpty(errorMsg)) {
            if (errorMsg != null && errorMsg.length() > 200) {
                errorMsg = errorMsg.substring(0, 198);
            }
            extras.put("error_msg", errorMsg);
        }
        AppExitHelper.reportEvent("af_callback", extras, 1);
    }


    /**
     * Reads the cached id from preferences first and asks the SDK only when the cache is empty,
     * then stores whatever the SDK returns. It uses the application field, so init must have run.
     */
    private String fetchAppsFlyerId() {
        appsFlyerId = getPrefs().getString(application, "APPSFLY_ID", "");
        if (TextUtils.isEmpty(appsFlyerId)) {
            appsFlyerId = AppsFlyerLib.getInstance().getAppsFlyerUID(
                    UserApp.curApp()
            );
            getPrefs().setString(application, "APPSFLY_ID", appsFlyerId);
            logMessage("" + appsFlyerId);
        }
        return appsFlyerId;
    }

    /**
     * A non-zero value of the online parameter report_af_event_state turns on callback reporting,
     * and the fallback passed to toInt is 0. Because the result is cached, a change in the config
     * during the run is not seen.
     */
    private boolean isEventReportEnabled() {
        if (reportEventEnabled == null) {
            String reportEventEnabledStr = LauncherUtil.getOnlineConfigParams("report_af_event_state");
            int reportEventEnabledInt = ValueUtils.toInt(reportEventEnabledStr,0);
            reportEventEnabled = reportEventEnabledInt != 0;
        }
        return reportEventEnabled;
    }


    /**
     * Set when trackNextDayStart is called before the delay ends, and cleared when it finally
     * runs.
     */
    private boolean nextDayPending;

    /**
     * Called once the delay ends, so a next-day check that was skipped earlier is replayed.
     */
    private void flushPendingNextDay() {
        if (nextDayPending) {
            trackNextDayStart(UserApp.curApp());
        }
    }


    /**
     * Does nothing outside foreign regions. TCF mode hands consent to the SDK's TCF collection.
     * Otherwise EEA users get GDPR consent built from the two stored flags, and everyone else gets
     * non-GDPR consent. Only triggerDelayedInit calls this.
     */
    private void configureConsent() {
        if (!com.common.common.utils.RegionUtils.isForeign()) {
            logMessage("local is not in foreign,return !");
            return;
        }
        if (consent.ConsentHelper.isTcfMode()) {
            AppsFlyerLib.getInstance().enableTCFDataCollection(true);
        } else {
            AppsFlyerConsent appsFlyerConsent;
            if (consent.ConsentHelper.isInEea()) {
                boolean hasConsentForDataUsage = consent.ConsentHelper.hasConsentForDataUsage(UserApp.curApp());
                boolean hasConsentForAdsPersonalization = consent.ConsentHelper.hasConsentForAdsPersonalization(UserApp.curApp());
                logMessage("In eea hasConsentForDataUsage = " + hasConsentForDataUsage + ", hasConsentForAdsPersonalization = " + hasConsentForAdsPersonalization);
                appsFlyerConsent = AppsFlyerConsent.forGDPRUser(hasConsentForDataUsage, hasConsentForAdsPersonalization);
            } else {
                logMessage("Not in eea hasConsentForDataUsage ");
                appsFlyerConsent = AppsFlyerConsent.forNonGDPRUser();
            }
            AppsFlyerLib.getInstance().setConsentData(appsFlyerConsent);

        }
    }


    private SharedPreferencesUtil getPrefs() {
        return SharedPreferencesUtil.getInstance();
    }

    /**
     * Run by the 240 s timer. It returns if triggerDelayedInit already finished the delay.
     * Otherwise it supplies the customer id (device identifier, "|", app key) and logs a session,
     * which ends the SDK's wait, then opens tracking and flushes a pending next-day check.
     */
    private void finishDelayedInit() {
        if (delayReported) {
            return;
        }
        delayReported = true;
        logDebug("延时上报结束");
        AppsFlyerLib.getInstance().setCustomerIdAndLogSession(
                DevicesUtils.getDeviceIdentifier(false) + "|" + UnionIdUtils.getInstance().loadUmengAppKey(),
                application
        );
        delayDone = true;
        logInfo("AppsFlyer init success");
        flushPendingNextDay();
    }



    /**
     * On API 24+ this subtracts the process start time from the given time: an SDK start at 5000
     * ms elapsed in a process started at 3200 ms gives 1800. Older versions return -1.
     */
    private static long calcStartOffset(long initStartTime) {
        long processStartTimeOffset;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            long realTime = android.os.Process.getStartElapsedRealtime();
            processStartTimeOffset = initStartTime - realTime;
        } else {
            processStartTimeOffset = -1L;
        }
        return processStartTimeOffset;
    }

    private int retryCount;
    private final int maxRetryCount = 10;
    private final int minRetryCount = 0;


    /**
     * Each run fetches the id and decrements the counter, then reschedules itself 30 s later while
     * the id is empty and the counter is above zero. From 10 this gives at most ten fetches: the
     * first runs at once and the rest run 30 s apart, ending when the count reaches 0. The counter
     * is never reset, so any later call made after the first run waits 30 s.
     */
    private void scheduleRetry() {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                logMessage("getAppsFlyerIdRetry CURR_RETRY_COUNT " + retryCount);
                fetchAppsFlyerId();

                retryCount--;
                if (TextUtils.isEmpty(appsFlyerId) && retryCount > minRetryCount) {
                    scheduleRetry();
                }
            }
        }, retryCount == maxRetryCount ? 0 : 30000);
    }


    /**
     * Must run before any tracking, because it stores the application that the preferences calls
     * and startAppsFlyer use.
     */
    protected void init(Application application, boolean delayInit) {
        if (initialized) {
            logMessage("已经初始化AF直接返回");
            return;
        }
        this.delayInit = delayInit;
        this.application = application;
        logDebug("AppsFlyer init begin ,是否延时:" + delayInit);
        initSdk(application);
    }


    // ==================== Revenue and Events ====================
    /**
     * 统计一次收入，并传价格
     */
    protected void trackRevenue(Context context,
                        Float amount, String contentType, String contentId, String currency) {
        // Events sent before the delay ends are dropped and not queued.
        if (!delayDone) {
            logMessage("AF延迟没有结束onEventRevenueProtected直接return");
            return;
        }

        // The -1 sentinel means the online value is missing; the code then tries the packaged
        // constant, and a missing or unparsable constant falls back to 0.7.
        String proportionStr = LauncherUtil.getOnlineConfigParams("revenue_proportion");
        float proportion = ValueUtils.toFloat(proportionStr, -1.0f);
        if (proportion == -1.0f) {
            String config = ConstantReader.getStringConstant("revenue_proportion",null);
            if (config != null) {
                try {
                    proportion = Float.parseFloat(config);
                } catch (NumberFormatException e) {
                    proportion = 0.7f;
                }
            } else {
                proportion = 0.7f;
            }
        }
        Map<String, Object> values = new HashMap();
        // amount is unboxed here, so it must be non-null; for example 2.0 at proportion 0.7 is
        // sent as 1.4.
        values.put("af_revenue", amount * proportion);
        values.put("af_content_type", contentType);
        values.put("af_content_id", contentId);
        values.put("af_currency", currency);
        sendEvent(context , "in_app_purchase", values);
        AppsFlyerProvider.logDebug("Appsflyer触发了收入统计" + "contentId/amount/proportion/currency/：" + contentId + "," + amount + "," + proportion + "," + currency + ";");
    }



    /**
     * Sends af_level_achieved with the level, plus a simple event named after the level to both
     * AppsFlyer and StatisticsReporter; for example, level 3 gives time_level_3.
     */
    protected void trackTimeLevel(int level) {
        if (!delayDone) {
            logMessage("AF延迟没有结束onEventTimeStaticByAppsflyer直接return");
            return;
        }
        UserApp ctx = UserApp.curApp();
        Map<String, Object> values = new HashMap();
        values.put("af_level", level);
        sendEvent(ctx, "af_level_achieved", values);
        String eventTag = "time_level_" + level;
        trackSimpleEvent(ctx, eventTag);
        Bundle data = new Bundle();
        StatisticsReporter.onEvent(eventTag, data);
        logMessage("上报给AF服务器时长事件级：" + level);
    }


    /**
     * Not gated by delayDone, unlike the tracking methods above; it sends a single-entry value
     * map.
     */
    public void trackSimpleEvent(Context context, String eventName) {
        Map<String, Object> values = new HashMap<>();
        values.put("", 1);
        sendEvent(context, eventName, values);
    }


    /**
     * The dev key comes from the APPSFLYER_ID constant, with the decrypt result used both as the
     * default and as the fallback when the constant is empty.
     */
    protected void initSdk(Application application) {
        logDebug("开始AF性能事件【performance_AF_INIT_TIME】时间统计");
        String appsFlyerId = ConstantReader.getStringConstant("APPSFLYER_ID",this.decrypt(""));
        if (TextUtils.isEmpty(appsFlyerId)) {
            appsFlyerId = this.decrypt("");
        }

        String paramServerUrl = "";
        if (!TextUtils.isEmpty(paramServerUrl)) {
            AppLogger.debug("COM-AppsFlyerProvider", "New af route host make effects!");
            AppsFlyerLib.getInstance().setHost("", "");
        } else {
            AppLogger.debug("COM-AppsFlyerProvider", "Default af route host make effects!");
        }
        // Forwards conversion results and failures to both the attribution and conversion
        // handlers; app-open attribution goes only to the attribution dispatcher.
        AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                attribution.AttributionDispatcher.onConversionDataSuccess(conversionData);
                conversion.ConversionDataHandler.onConversionDataSuccess(conversionData);
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                attribution.AttributionDispatcher.onConversionDataFail(errorMessage);
                conversion.ConversionDataHandler.onConversionDataFail(errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
                attribution.AttributionDispatcher.onAppOpenAttribution(attributionData);
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                attribution.AttributionDispatcher.onAttributionFailure(errorMessage);
            }
        };

        AppLogger.debug("COM-AppsFlyerProvider", "af common listener registered");
        // The SDK must be initialized before the setters below and before start, which runs last
        // in startAppsFlyer.
        AppsFlyerLib.getInstance().init(appsFlyerId, conversionDataListener, application);
        conversion.ConversionDataHandler.init(application);
        this.setDeviceIdentifiers();
        if (UserApp.isDebugVersion() || AppLogger.isDebugEnabled()) {
            logDebug("");
            AppsFlyerLib.getInstance().setLogLevel(AFLogger.LogLevel.VERBOSE);
            AppsFlyerLib.getInstance().setDebugLog(true);
        }

        // The SDK holds its launch until a customer id arrives. The 240 s timer is posted only
        // outside foreign regions, so in foreign regions only triggerDelayedInit ends the delay.
        if (delayInit) {
            AppsFlyerLib.getInstance().waitForCustomerUserId(true);
            if (!com.common.common.utils.RegionUtils.isForeign()) {
                this.mainHandler.postDelayed(AppsFlyerProvider.this::finishDelayedInit, 240000L);
            }
        } else {
            // Without a delay the id uses getDeviceId, whereas the delayed paths use
            // getDeviceIdentifier(false).
            AppsFlyerLib.getInstance().setCustomerUserId(DevicesUtils.getDeviceId() + "|" + UnionIdUtils.getInstance().loadUmengAppKey());
            logInfo("AppsFlyer init success");
        }
        this.initialized = true;
        this.startAppsFlyer();
    }


    /**
     * Only logs the duration and sends nothing to the SDK.
     */
    protected void logUsageDuration(Long usageMs, final int destFlag) {
        logDebug("AF获取用户时长：" + usageMs);
    }


    /**
     * Reports a day-N start once for each day number from 1 through 7, marking it in preferences
     * under common_N_day. For example, day 2 sends day_2_start and stores "true" under
     * common_2_day. Day 0 or day 8 is logged but not marked, so it is checked again on the next
     * call.
     */
    protected void trackNextDayStart(Context ctx) {
        if (!delayDone) {
            nextDayPending = true;
            logMessage("AF延迟没有结束onEventNextDayStart直接return");
            return;
        }
        nextDayPending = false;
        LaunchDayTracker launchDayTracker = LaunchDayTracker.getInstance();
        int daysSinceFirstLaunch = launchDayTracker.getDaysSinceFirstLaunch(ctx);
        String dayLaunchKey = "common_" + daysSinceFirstLaunch + "_day";
        String isReported = getPrefs().getString(application, dayLaunchKey, String.valueOf(false));
        if (ValueUtils.toBoolean(isReported) == false) {
            if (daysSinceFirstLaunch >= 1 && daysSinceFirstLaunch<=7) {
                String eventTag = "day_" + daysSinceFirstLaunch + "_start";

                trackSimpleEvent(ctx, eventTag);
                Bundle data = new Bundle();
                StatisticsReporter.onEvent(eventTag, data);
                getPrefs().setString(application, dayLaunchKey, String.valueOf(true));
            } else {
                logMessage("" + daysSinceFirstLaunch + "天打开，" + "不用上报");
            }
        } else {
            logMessage("" + daysSinceFirstLaunch + "日留存已经上报");
        }

    }



    private final String encryptedKey = "";
    private final String zeroIv = "0000000000000000";
    /**
     * Cached after the first key derivation, so DesCipher.decryptKey runs only while this is still
     * empty.
     */
    private String aesKey = null;

    /**
     * Decodes the input with EncodingUtils, decrypts it with the cached key and IV, and builds the
     * string with the platform default charset. Any exception yields an empty string, which
     * initSdk treats as a missing key.
     */
    public String decrypt(String encryptedData) {
        String plaintext;
        try {
            if (TextUtils.isEmpty(aesKey)) {
                aesKey = DesCipher.decryptKey(encryptedKey, zeroIv, null);
            }
            byte[] decrypted = DesCipher.decryptBytes(EncodingUtils.decode(encryptedData), aesKey, zeroIv);
            plaintext = new String(decrypted);
        } catch (Exception e) {
            e.printStackTrace();
            plaintext = "";
        }
        return plaintext;
    }

    /**
     * 上报事件给AF，按在线配置回报上报结果
     */
    public void sendEvent(Context ctx, final String eventName, Map<String, Object> eventValues) {
        // A null context drops the event before it reaches the SDK.
        if (ctx == null) {
            logMessage("AF事件上报,ctx为空");
            return;
        }
        // Each outcome is reported as an af_callback only while the online switch is on.
        AppsFlyerLib.getInstance().logEvent(ctx, eventName, eventValues, new AppsFlyerRequestListener() {
            @Override
            public void onSuccess() {
                if (isEventReportEnabled()) {
                    reportCallback("send_event", "success", eventName, null, null);
                }
            }

            @Override
            public void onError(int errCode, @NonNull String error) {
                if (isEventReportEnabled()) {
                    reportCallback("send_event", "fail", eventName, errCode + "", error);
                }
            }
        });
        // Logged right after logEvent is issued, before its listener fires.
        logMessage(eventName + (eventValues != null ? ",param" + eventValues.toString() : ""));
    }

    /**
     * Passes the token straight to the SDK for the current app.
     */
    public void updateUninstallToken(String uninstallToken) {
        logDebug("updateServerUninstallToken：" + uninstallToken);
        AppsFlyerLib.getInstance().updateServerUninstallToken(UserApp.curApp(), uninstallToken);
    }

    /**
     * 设置广告id和Android_id
     */
    protected void setDeviceIdentifiers() {
        // Applies only when the channel is non-null and does not contain "google": the SDK's own
        // IMEI and Android ID collection is turned off, and values from DevicesUtils are supplied
        // instead. With a null channel, nothing is changed.
        String channel = ChannelUtil.getInstance().getChannel();
        if (channel != null && !channel.contains("google")) {
            AppsFlyerLib.getInstance().setCollectIMEI(false);
            AppsFlyerLib.getInstance().setCollectAndroidID(false);
            AppsFlyerLib.getInstance().setImeiData(DevicesUtils.getImei());
            AppsFlyerLib.getInstance().setAndroidIdData(DevicesUtils.getAndroidId());
            // Greater than P means API 29 and above.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
            {
                AppsFlyerLib.getInstance().setCollectOaid(true);
            }
        }
    }

    /**
     * 调用主动触发延时
     */
    public void triggerDelayedInit() {
        // Works only for a delayed init that has not yet finished. It applies consent, supplies
        // the customer id, opens tracking and replays a pending next-day check; setting
        // delayReported makes the later timer return early. Repeat calls, or calls after a
        // non-delayed init, only log.
        logMessage("调用主动触发延时");
        if (delayInit && !delayReported) {
            configureConsent();
            AppsFlyerLib.getInstance().setCustomerIdAndLogSession(DevicesUtils.getDeviceIdentifier(false) + "|" + UnionIdUtils.getInstance().loadUmengAppKey(), application);
            delayDone = true;
            delayReported = true;
            logMessage("主动触发延时结束....");
            logInfo("AppsFlyer init success");
            flushPendingNextDay();
        }else {
            logMessage("主动触发延时结束失败...delayReport.>" + delayInit + "<....isDelayDone>" + delayReported);
        }
    }


}
