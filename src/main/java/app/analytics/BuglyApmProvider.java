/*
 * Bridges the app's crash-reporting interface to the Apm library. initBugly first runs prepare on
 * the calling thread (device id, remote sampling JSON, optional native library load), then starts
 * Apm on the main thread and fills its OptionConfig in the init callback. Apm then calls back
 * through the listener built in configureApm. That listener turns crash events into app_exception
 * statistics, forwards every event to StatisticsReporter and uploads log files. Game code adds
 * time-stamped extras with setExceptionExtrasFromGameStatic, and they are merged into the
 * environment map that Apm requests for each event. The volatile fields are written and read
 * across threads: prepare on the caller, configuration on the main thread, callbacks wherever Apm
 * invokes them.
 */
package app.analytics;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.common.apm.Apm;
import com.common.apm.bean.EventBean;
import com.common.apm.interfaces.EventDataExtInterface;
import com.common.apm.interfaces.EventDataReportInterface;
import com.common.apm.interfaces.ILogger;
import com.common.apm.option.OptionConfig;
import com.common.common.UserAppHelper;
import com.common.common.net.NetworkUtils;
import com.common.common.utils.AppExitHelper;
import com.common.common.utils.AppLogger;
import com.common.common.utils.DensityUtils;
import com.common.common.utils.DevicesUtils;
import com.common.common.utils.MemoryUtil;
import com.common.common.utils.StorageHelper;
import com.common.common.workmanager.WorkManagerHelper;
import com.common.common.workmanager.WorkTask;
import com.common.route.oss.OSSProvider;
import com.common.route.statistic.bugly.BuglyProvider;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import integration.OssUploader;
import integration.ThirdPartyInitializer;

import java.io.File;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import config.RemoteConfig;

import app.statistics.GameStatisticFilter;
import statistics.StatisticsReporter;

public class BuglyApmProvider implements BuglyProvider {
    /**
     * Set when Apm reports an event with needUnregisterSignals; nothing here resets it, and
     * isHappenException reads it.
     */
    private volatile boolean hasException;
    private volatile boolean prepared;
    private volatile String deviceId;
    /**
     * Remote per-kind overrides parsed in prepare; stays null when the remote string is empty or
     * fails to parse, and configureApm then keeps its defaults.
     */
    private volatile Map<String, Integer> samplingConfig;
    /**
     * Set only from the option callbacks, so it turns true once Apm has run the configuration, not
     * when initBugly returns.
     */
    private volatile boolean inited;
    /**
     * Game-supplied extras; entries are never removed in this class, so each one is copied into
     * every later environment map until its key is overwritten.
     */
    private final ConcurrentHashMap<String, String> extraInfo = new ConcurrentHashMap<>();

    /**
     * APM 初始化入口，负责拉起 APM 并绑定配置。
     */
    @Override
    public void initBugly(final Context context) {
        if (context == null) {
            AppLogger.warn("COM-BuglyProvider", "buglyPro init error! Context is null");
            return;
        }
        if (inited) {
            AppLogger.warn("COM-BuglyProvider", "buglyPro has initialized !");
            return;
        }

        // prepare runs before any Apm init so deviceId and samplingConfig are already set when
        // configureApm reads them; its own flag makes repeat calls return at once.
        prepare();
        // On the main thread Apm starts immediately; from any other thread the init is posted to
        // the front of the main queue so it runs ahead of messages already waiting there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Apm.init(context, option -> applyOptionConfigDirect(context, option));
        } else {
            new Handler(Looper.getMainLooper()).postAtFrontOfQueue(() -> initApm(context));
        }
    }

    @Override
    public boolean isSupportAPM() {
        return true;
    }

    @Override
    public boolean isHappenException() {
        return hasException;
    }

    @Override
    public void postCatchedException(Throwable throwable) {
        Apm.reportJavaException(throwable);
    }

    @Override
    public void reportException(int type, String title, String errorMsg, String errorStack, boolean needUnregisterSignals) {
        // The work is enqueued as a WorkTask; inside it Apm.reportU3dException receives all five
        // arguments first, then an app_exception statistic with exception type 3 is emitted.
        WorkManagerHelper.enqueue(new WorkTask("apm-upload-file") {
            @Override
            protected void execute() {
                Apm.reportU3dException(type, title, errorMsg, errorStack, needUnregisterSignals);
                reportAppException(3, errorMsg, errorStack);
            }
        });
    }

    /**
     * Builds the app_exception event: device memory in MB by integer division, e.g. 4,294,967,296
     * bytes / 1,048,576 = 4096, the current game, mode and level, and message and stack cut to 500
     * characters. Only exception type 4 also notifies ThirdPartyInitializer.
     */
    private void reportAppException(int exceptionType, String errorMsg, String errorStack) {
        HashMap<String, Object> params = new HashMap<>(4);
        params.put("exception_type", exceptionType);
        params.put("device_low_memory", MemoryUtil.isLowMemory(UserAppHelper.getApplication()));
        params.put("device_memory_size", (int) (DevicesUtils.getTotalMemory(UserAppHelper.getApplication()) / (1024 * 1024)));
        params.put("device_avail_memory_size", (int) (DevicesUtils.getAvailMemory(UserAppHelper.getApplication()) / (1024 * 1024)));
        params.put("game_name", GameStatisticFilter.getInstance().getGameName());
        params.put("mode_name", GameStatisticFilter.getInstance().getModeName());
        params.put("mode_level", GameStatisticFilter.getInstance().getModeLevel());
        params.put("error_msg", truncate(errorMsg));
        params.put("error_stack", truncate(errorStack));
        AppExitHelper.reportEvent("app_exception", params);
        if (exceptionType == 4) {
            ThirdPartyInitializer.onCrashReported();
        }
    }

    @Override
    public void reportActiveEvent(String eventName, Map<String, Object> params) {
        Apm.reportActiveEvent(eventName, params);
    }

    @Override
    public void setExceptionExtrasFromGameStatic(String key, String value) {
        long timeStamp = System.currentTimeMillis();
        // Stored as the time in yyyy-MM-dd HH:mm:ss (Asia/Shanghai), a colon, then the value; a
        // repeated key replaces the earlier entry.
        extraInfo.put(key, formatTime(timeStamp) + ":" + value);
    }

    /**
     * The three steps sit in separate try blocks, so a failing device id lookup, bad sampling JSON
     * or missing native library doesn't stop the rest; prepared is set even when steps fail, so
     * they are not retried.
     */
    private void prepare() {
        if (prepared) {
            return;
        }
        try {
            deviceId = DevicesUtils.getDeviceId();
        } catch (Throwable throwable) {
            AppLogger.warn("COM-BuglyProvider", "prepare deviceId error: " + throwable.getMessage());
        }

        try {
            String sampling = RemoteConfig.getString("APMReport_sampling");
            AppLogger.debug("COM-BuglyProvider", "sampling:" + sampling);
            if (!TextUtils.isEmpty(sampling)) {
                // The JSON must be an object of integer values, e.g. {"Javacrash":80,"ANR":20};
                // anything else throws, the error is logged and samplingConfig keeps its previous
                // value.
                Type type = new TypeToken<Map<String, Integer>>() {
                }.getType();
                samplingConfig = new Gson().fromJson(sampling, type);
            }
        } catch (Exception e) {
            AppLogger.debug("COM-BuglyProvider", "parse sampling error: " + e.getMessage());
        }

        try {
            OptionConfig option = Apm.getOptionConfig();
            // The native library is loaded only when the current Apm options enable native crash
            // or ANR capture.
            if (option.isEnableNativeCrash() || option.isEnableAnr()) {
                System.loadLibrary("ApmCrash");
            }
        } catch (Throwable throwable) {
            AppLogger.warn("COM-BuglyProvider", "preload ApmCrash error: " + throwable.getMessage());
        }
        prepared = true;
    }

    private void initApm(Context context) {
        Apm.init(context, option -> applyOptionConfig(context, option));
    }

    /**
     * Callback for the init posted from a background caller; configures Apm and only then marks
     * the provider initialised.
     */
    private void applyOptionConfig(Context context, OptionConfig option) {
        configureApm(context, option);
        inited = true;
    }

    private void applyOptionConfigDirect(Context context, OptionConfig option) {
        configureApm(context, option);
        inited = true;
    }

    /**
     * 配置 OptionConfig，包括采样、事件回调以及日志实现。
     */
    private void configureApm(final Context context, OptionConfig option) {
        // Every Apm log line goes to AppLogger.debug, whatever its level.
        ILogger logger = (tag, msg, level) -> logMessage(tag, msg, level);

        // Apm pulls the environment map through this interface, so it is rebuilt on each request
        // with the current game state and extras.
        EventDataExtInterface extInterface = () -> extraDataMap(context);

        EventDataReportInterface reportListener = new EventDataReportInterface() {
            @Override
            public void eventDataReport(EventBean bean, boolean needUnregisterSignals) {
                if (AppLogger.isDebugEnabled()) {
                    AppLogger.debug("COM-BuglyProvider", "eventName:" + bean.getEventName() + " paramsSize:" + bean.getUploadFields().size());
                }
                // needUnregisterSignals marks a crash-type event: it sets hasException and emits
                // app_exception with an empty message and the crash stack before the event itself
                // is forwarded.
                if (needUnregisterSignals) {
                    hasException = true;
                    reportAppException(bean.getCrashType(), "", bean.getCrashStack());
                }
                StatisticsReporter.onEvent(bean.getEventName(), bean.getUploadFields());
                // For crash events flush is called right after onEvent, so it comes after this
                // event has been handed over.
                if (needUnregisterSignals) {
                    StatisticsReporter.flush();
                }
            }

            @Override
            public boolean eventLogReport(String path, String fileName) {
                AppLogger.debug("COM-BuglyProvider", "path:" + path + " fileName:" + fileName);
                return uploadLogFile(path, fileName);
            }

            @Override
            public void newEventDataReport(String eventId, HashMap<String, Object> params) {
                AppLogger.debug("COM-BuglyProvider", "eventId:" + eventId);
                AppExitHelper.reportEvent(eventId, params);
            }
        };

        // An empty device id, including one left null by a failed lookup in prepare, leaves the
        // option's device id unset by this code.
        if (!TextUtils.isEmpty(deviceId)) {
            option.setDeviceId(deviceId);
        }
        option.setDebugMode(UserAppHelper.isDebugMode());
        option.setBigImageReport(false);
        option.setEventDataExtInterface(extInterface);
        option.setEventDataReportListener(reportListener);
        option.setLogger(logger);
        // Defaults are set first; the remote keys below override only the kinds they name, so
        // {"ANR":20} changes ANR sampling and keeps the other three defaults.
        option.setSampling(100, 100, 100, 50);

        if (samplingConfig == null) {
            return;
        }
        try {
            Integer javaCrash = samplingConfig.get("Javacrash");
            if (javaCrash != null) {
                option.setJavaCrashSampling(javaCrash);
            }
            Integer nativeCrash = samplingConfig.get("Nativecrash");
            if (nativeCrash != null) {
                option.setNativeCrashSampling(nativeCrash);
            }
            Integer anr = samplingConfig.get("ANR");
            if (anr != null) {
                option.setAnrSampling(anr);
            }
            Integer error = samplingConfig.get("Error");
            if (error != null) {
                option.setErrorSampling(error);
            }
            // The signal flags are on only for the value 1; 0 or any other number turns them off.
            Integer chaining = samplingConfig.get("is_enable_signal_chaining");
            if (chaining != null) {
                option.setEnableSignalChaining(chaining == 1);
            }
            Integer watcher = samplingConfig.get("is_enable_signal_watcher");
            if (watcher != null) {
                option.setEnableSignalWatcher(watcher == 1);
            }
        } catch (Exception e) {
            AppLogger.debug("COM-BuglyProvider", "parse sampling error: " + e.getMessage());
        }

    }

    private static void logMessage(String tag, String msg, int level) {
        AppLogger.debug(tag, msg);
    }

    /**
     * 构造扩展环境信息，并把游戏设置的额外信息写入事件。
     */
    private ArrayMap extraDataMap(final Context context) {
        return buildEnvInfo(context);
    }

    private String formatTime(long timeStamp) {
        return DensityUtils.formatDate(timeStamp, "yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("Asia/Shanghai"));
    }

    /**
     * Null or empty becomes an empty string; longer values keep their first 500 characters, so a
     * 1,200-character stack becomes 500.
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

    /**
     * 上传用户日志文件
     *
     * @param path     : 日志文件路径
     * @param fileName : 文件名字
     * @return 文件存在且返回前未收到上传失败回调时为 true
     */
    public boolean uploadLogFile(String path, final String fileName) {
        // Empty arguments or a path that doesn't exist return false without starting an upload.
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(fileName)) {
            return false;
        }
        File file = new File(path);
        if (!file.exists()) {
            return false;
        }
        // The flag starts true and is returned right after upload is called, so only an onFailed
        // call made before upload returns turns the result false; later callbacks only log.
        final boolean[] result = {true};
        OssUploader.upload("bugly", "ApmLog", fileName, path, true, new OSSProvider.OnUploadListener() {
            @Override
            public void onFailed(Exception e) {
                result[0] = false;
                AppLogger.debug("COM-BuglyProvider", fileName + " file upload fail:" + e.getMessage());
            }

            @Override
            public void onSuccess() {
                result[0] = true;
                AppLogger.debug("COM-BuglyProvider", fileName + " file upload sus");
            }
        });
        return result[0];
    }

    /**
     * Eight fixed entries come first and the stored extras are put afterwards, so an extra whose
     * key matches one of them, such as network, replaces it; mode_level is stored as a string.
     */
    private ArrayMap<String, Object> buildEnvInfo(final Context context) {
        String sysLanguage = DevicesUtils.getSysLanguage(context);
        String country = DevicesUtils.getCountry(context);
        String installVersion = StorageHelper.getInstance().getInstallVersion(context);
        long installTimeMillis = StorageHelper.getInstance().getInstallTime(context);
        String installTime = formatTime(installTimeMillis);
        String network = NetworkUtils.getNetworkType(context);

        ArrayMap<String, Object> extInfo = new ArrayMap<>(8);
        extInfo.put("sys_language", sysLanguage);
        extInfo.put("country", country);
        extInfo.put("install_ver", installVersion);
        extInfo.put("install_time", installTime);
        extInfo.put("network", network);
        extInfo.put("game_name", GameStatisticFilter.getInstance().getGameName());
        extInfo.put("mode_name", GameStatisticFilter.getInstance().getModeName());
        extInfo.put("mode_level", String.valueOf(GameStatisticFilter.getInstance().getModeLevel()));

        if (!extraInfo.isEmpty()) {
            for (String key : extraInfo.keySet()) {
                extInfo.put(key, extraInfo.get(key));
            }
        }
        return extInfo;
    }
}
