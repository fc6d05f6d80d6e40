/*
 * Implements the crash-reporting interface directly on Bugly's CrashReport. initBugly builds a
 * UserStrategy from the BUGLY_ID constant, device id and channel, and registers a crash callback.
 * That callback flags the exception, emits an app_exception statistic and returns an extra-info
 * map of environment, game state, memory figures and the game-supplied extras, which it then
 * clears. Caught and reported exceptions go straight to CrashReport, while APM support and active
 * events fall back to the interface defaults.
 */
package app.analytics;

import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.text.TextUtils;

import com.common.common.UserAppHelper;
import com.common.common.ConstantReader;
import com.common.common.utils.AppLogger;
import com.common.common.utils.ChannelUtil;
import com.common.common.utils.DevicesUtils;
import com.common.common.utils.ErrorReporter;
import com.common.common.utils.MemoryUtil;
import com.common.common.utils.StorageHelper;
import com.common.route.statistic.bugly.BuglyProvider;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.statistics.GameStatisticFilter;
import app.statistics.StatsReporter;

public class BuglyCrashProvider implements BuglyProvider {
    private final ConcurrentHashMap<String, String> extraInfo = new ConcurrentHashMap<>();
    private boolean inited;
    /**
     * Set by the crash callback and never reset here.
     */
    private boolean hasException;

    @Override
    public void initBugly(final Context context) {
        if (inited) {
            AppLogger.warn("COM-BuglyProvider", "重复初始化Bugly!");
            return;
        }
        String buglyId = ConstantReader.getStringConstant("BUGLY_ID", "");
        // With an empty BUGLY_ID nothing is initialised and a warning is shown; inited stays
        // false, so a later call tries again.
        if (!TextUtils.isEmpty(buglyId)) {
            // inited is set before CrashReport setup, so a second call is refused even if the
            // setup below throws.
            inited = true;
            String userId = DevicesUtils.getDeviceId();

            CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
            strategy.setAppChannel(ChannelUtil.getInstance().getChannel());
            strategy.setDeviceModel(Build.MODEL);
            strategy.setDeviceID(userId);
            strategy.setEnableCatchAnrTrace(true);
            strategy.setEnableRecordAnrMainStack(true);

            // Runs when Bugly starts handling a crash: the statistic is sent first, then the map
            // returned here is attached to the report, with null values turned into empty strings
            // by orEmpty.
            strategy.setCrashHandleCallback(new CrashReport.CrashHandleCallback() {
                @Override
                public Map<String, String> onCrashHandleStart(int crashType, String errorType, String errorMessage, String errorStack) {
                    hasException = true;
                    reportCrashEvent(crashType, errorType, errorMessage, errorStack);
                    ConcurrentHashMap<String, String> extInfo = new ConcurrentHashMap<>();
                    String sysLanguage = DevicesUtils.getSysLanguage(context);
                    String country = DevicesUtils.getCountry(context);
                    String installVersion = StorageHelper.getInstance().getInstallVersion(context);
                    long installTime = StorageHelper.getInstance().getInstallTime(context);
                    String installTimeFormat = formatTime(installTime);
                    String network = DevicesUtils.getNetworkType(context);
                    extInfo.put("sys_language", orEmpty(sysLanguage));
                    extInfo.put("country", orEmpty(country));
                    extInfo.put("install_ver", orEmpty(installVersion));
                    extInfo.put("install_time", orEmpty(installTimeFormat));
                    extInfo.put("network", orEmpty(network));
                    extInfo.put("game_name", orEmpty(GameStatisticFilter.getInstance().getGameName()));
                    extInfo.put("mode_name", orEmpty(GameStatisticFilter.getInstance().getModeName()));
                    extInfo.put("mode_level", String.valueOf(GameStatisticFilter.getInstance().getModeLevel()));
                    extInfo.put("memory_info", buildMemoryInfo());

                    // Game extras are put after the fixed keys, so an extra named like one of them
                    // replaces it.
                    if (!extraInfo.isEmpty()) {
                        for (String key : extraInfo.keySet()) {
                            extInfo.put(key, extraInfo.get(key));
                        }
                    }
                    AppLogger.debug("CrashReport", extInfo.toString());
                    // 读取后清空已补充的异常信息
                    extraInfo.clear();
                    return extInfo;
                }
            });

            // The third argument is the app's debug flag; the user id set next is the same device
            // id given to the strategy.
            CrashReport.initCrashReport(context, buglyId, UserAppHelper.isDebugMode(), strategy);
            CrashReport.setUserId(userId);
            CrashReport.setAllThreadStackEnable(context, true, true);


            AppLogger.debug("COM-BuglyProvider", "初始化Bugly,BuglyID：" + buglyId + ", 用户ID：" + userId);
        } else {
            ErrorReporter.getInstance().showWarning(context, "注意！！！！！未填写BuglyId！！！！");
        }
    }

    private String orEmpty(String value) {
        return value == null ? "" : value;
    }

    private String formatTime(long timeStamp) {
        return com.common.common.utils.DateUtil.formatDate(timeStamp,"yyyy-MM-dd HH:mm:ss",
                TimeZone.getTimeZone("Asia/Shanghai"));
    }

    @Override
    public boolean isSupportAPM() {
        return BuglyProvider.super.isSupportAPM();
    }

    @Override
    public boolean isHappenException() {
        return hasException;
    }

    @Override
    public void postCatchedException(Throwable throwable) {
        CrashReport.postCatchedException(throwable);
    }

    @Override
    public void reportException(int type, String title, String errorMsg, String errorStack, boolean needUnregisterSignals) {
        AppLogger.debug("COM-BuglyProvider","reportException call ");
        // Passes the exception straight to CrashReport with no extra map; needUnregisterSignals is
        // not used on this path.
        CrashReport.postException(type, title, errorMsg, errorStack, null);
    }

    @Override
    public void reportActiveEvent(String eventName, Map params) {
        BuglyProvider.super.reportActiveEvent(eventName, params);
    }

    @Override
    public void setExceptionExtrasFromGameStatic(String key, String value) {
        long timeStamp = System.currentTimeMillis();
        // Stored as the Asia/Shanghai time in yyyy-MM-dd HH:mm:ss, a colon and the value; a
        // repeated key replaces the earlier entry, and all entries are cleared after the next
        // crash callback.
        extraInfo.put(key, formatTime(timeStamp) + ":" + value);
    }

    /**
     * pss_size divides getTotalPss, which is in kB, by 1024 to get MB; the others divide bytes by
     * 1,048,576, e.g. a 268,435,456-byte max heap gives 256. A JSON error is logged and the partly
     * filled object is still returned.
     */
    private String buildMemoryInfo() {
        Debug.MemoryInfo memoryInfo = queryMemoryInfo();
        long nativeHeapAllocatedSize = Debug.getNativeHeapAllocatedSize();
        long totalPss = memoryInfo.getTotalPss();
        long maxMemory = Runtime.getRuntime().maxMemory();
        // JVM heap in use is the heap allocated so far minus its free part.
        long jvmHeap = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();

        JSONObject memory = new JSONObject();
        try {
            memory.put("pss_size", totalPss / 1024);
            memory.put("heap_use_size", (int) (jvmHeap / (1024 * 1024)));
            memory.put("heap_max_size", (int) (maxMemory / (1024 * 1024)));
            memory.put("native_use_size", (int) (nativeHeapAllocatedSize / (1024 * 1024)));
        } catch (JSONException e) {
            AppLogger.debug("CrashReport", "json exception:" + e.getMessage());
        }
        return memory.toString();
    }

    private Debug.MemoryInfo queryMemoryInfo() {
        Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

    private void reportCrashEvent(int crashType, String errorType, String errorMessage, String errorStack) {
        // When BUGLY_REPORT_EVENT is false, crash types 0, 2 and 4 send no event; other types, and
        // every type under the default true, still send one.
        if (!ConstantReader.getBooleanConstant("BUGLY_REPORT_EVENT", true)) {
            if (crashType == 0 || crashType == 2 || crashType == 4) {
                return;
            }
        }
        HashMap<String, Object> eventMap = new HashMap<>();
        eventMap.put("exception_type", crashType);
        eventMap.put("device_low_memory", MemoryUtil.isLowMemory(UserAppHelper.getApplication()));
        eventMap.put("device_memory_size", (int) (DevicesUtils.getTotalMemory(UserAppHelper.getApplication()) / (1024 * 1024)));
        eventMap.put("device_avail_memory_size", (int) (DevicesUtils.getAvailMemory(UserAppHelper.getApplication()) / (1024 * 1024)));
        eventMap.put("game_name", GameStatisticFilter.getInstance().getGameName());
        eventMap.put("mode_name", GameStatisticFilter.getInstance().getModeName());
        eventMap.put("mode_level", GameStatisticFilter.getInstance().getModeLevel());
        eventMap.put("error_msg", truncate(errorMessage));
        eventMap.put("error_stack", truncate(errorStack));
        StatsReporter.reportEvent("app_exception", eventMap);
    }

    /**
     * Null or empty gives an empty string; longer strings keep their first 500 characters.
     */
    private String truncate(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        if (value.length() > 500) {
            return value.substring(0, 500);
        }
        return value;
    }
}
