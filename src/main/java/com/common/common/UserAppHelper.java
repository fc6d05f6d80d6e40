/*
 * Central app helper: a lazily created singleton that holds the Application, runs one-time SDK
 * setup, tracks startup tasks and handles app exit. Most static methods are thin forwards to
 * utility classes. The preference helpers read and write through getApplication(), so they create
 * the singleton on first use. init() sets up the store, work manager, channel, encryption data and
 * a network interceptor that reports to NetworkMonitor, and then fetches the online config.
 * Startup tasks are registered with registerTask, completed with markTaskDone and checked with
 * areAllTasksDone; one-time tasks are persisted in shared preferences across launches.
 */
package com.common.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.RequestIntercepter;
import com.android.volley.VolleySingleton;
import com.common.common.store.CMStore;
import com.common.common.store.CMStoreCallback;
import com.common.common.utils.ActivityTracker;
import com.common.common.utils.AppExitHelper;
import com.common.common.utils.AppLogger;
import com.common.common.utils.CacheManager;
import com.common.common.utils.ChannelUtil;
import com.common.common.utils.DataStore;
import com.common.common.utils.DensityUtils;
import com.common.common.utils.DevicesUtils;
import com.common.common.utils.ErrorReporter;
import com.common.common.utils.FileHelper;
import com.common.common.utils.SharedPreferencesUtil;
import com.common.common.utils.StartupChecker;
import com.common.common.utils.StorageHelper;
import com.common.common.utils.UnionIdUtils;
import com.common.common.utils.VersionManager;
import com.common.common.workmanager.WorkManagerHelper;

import config.online.OnlineConfigManager;
import initializer.ExtInitializer;
import initializer.ThirdPartyInitializer;

import app.statistics.NetworkMonitor;
import app.statistics.StatsReporter;

import callback.WorkCallback;

import codec.ConfigKeyProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class UserAppHelper {
    /**
     * Fully qualified class name of the last activity passed to recordActivityName.
     */
    public static String currentActivityName = "";
    /**
     * Set to true only by markStarted; this class never resets it.
     */
    private static boolean started;
    public static String defaultTag;
    /**
     * Raised by exitApp before the processes are killed, and lowered by resetExiting.
     */
    protected static boolean exiting;
    /**
     * Ensures attachContext logs the start message at most once per process.
     */
    protected static boolean startLogged;
    private static volatile UserAppHelper instance;
    private List<StartupTask> startupTasks;
    protected boolean appReady;
    /**
     * Read when the singleton is constructed, so com.common.UserAppEnv must already return the
     * Application at the first getInstance() call.
     */
    private Application application = (Application) com.common.UserAppEnv.getAppMain();
    private boolean uploadEnabled = true;
    private boolean initialized = false;


    protected Context appContext = null;
    /**
     * Maps each task name to its completion flag; false means the task is registered but not yet
     * done.
     */
    private Map<String, Boolean> taskStatus = new HashMap<>();// 注册未完成的启动任务队列
    /**
     * Set once by restoreAppInfo and never cleared in this class.
     */
    protected boolean appInfoRestored = false;

    /**
     * Unit of work that runs on the caller's thread from runStartupTasks.
     */
    public interface StartupTask {
        void execute();
    }

    /**
     * Each deprecated method here is a single forward to a utility class and adds no logic of its
     * own.
     */
    @Deprecated
    public static void logInfo(String msg) {
        AppLogger.d("COM-UserAppHelper", msg);
    }

    /**
     * Like the other preference helpers, this goes through getApplication(), so it works on the
     * singleton's Application.
     */
    @Deprecated
    public static boolean getBooleanPref(String key, boolean def) {
        return SharedPreferencesUtil.getInstance().getBoolean(getApplication(), key, def);
    }

    public static String getAppChannel(){
        return UnionIdUtils.getInstance().loadUmengAppKey();
    }

    @Deprecated
    public static String getStringPref(String key, String def) {
        return SharedPreferencesUtil.getInstance().getString(getApplication(), key, def);
    }

    @Deprecated
    public static void logWithTag(String tag, String msg) {
        AppLogger.d(tag, msg);
    }

    @Deprecated
    public static void setBooleanPref(String key, boolean value) {
        SharedPreferencesUtil.getInstance().setBoolean(getApplication(), key, value);
    }

    @Deprecated
    public static Uri getFileUri(Context context, File file) {
        return FileHelper.getFileUri(context, file);
    }

    /**
     * Reads the debug status from a derived preference key and returns -2 when nothing has been
     * stored. setDebugStatus writes to the same key.
     */
    public static int getDebugStatusOrDefault() {
        return getIntPref(ConfigKeyProvider.decode(new byte[]{}, new byte[]{}),-2);
    }

    @Deprecated
    public static void setLogEnabled(boolean enabled) {
        StatsReporter.setLogEnabled(enabled);
    }

    @Deprecated
    public static String getDeviceInfo(boolean deviceId) {
        return DevicesUtils.getDeviceInfo(deviceId);
    }

    @Deprecated
    public static boolean isLogEnabled() {
        return AppLogger.isLogEnabled();
    }

    @Deprecated
    public static void setDataCollectEnabled(boolean enabled) {
        DensityUtils.setDataCollectEnabled(enabled);
    }

    public static void markStarted() {
        started = true;
    }

    @Deprecated
    public static String getAppDirectory(Context context) {
        return FileHelper.getAppDirectory(context);
    }

    @Deprecated
    public static String getProcessName(Context context) {
        return DensityUtils.getProcessName(context);
    }

    @Deprecated
    public static void reportError(String message) {
        ErrorReporter.getInstance().report(message);
    }

    @Deprecated
    public static ExecutorService getWorkExecutor() {
        return WorkManagerHelper.getExecutor();
    }

    @Deprecated
    public static void setIntPref(String key, int value) {
        SharedPreferencesUtil.getInstance().setInt(getApplication(), key, value);
    }


    /**
     * Starts the shared work executor with the current debug flag and a fixed id of "0". The
     * callback forwards thread reports as the cmwm_thread_info stats event and sends log lines to
     * AppLogger.
     */
    private void startWorkManager(){
        boolean debug = isDebugMode();
        String pid ="0";
        WorkManagerHelper.start(debug,pid,new WorkCallback(){

            @Override
            public void onThreadInfo(HashMap<String, Object> info) {
                StatsReporter.reportEvent("cmwm_thread_info",info);
            }
            @Override
            public void log(String tag, String msg) {
                AppLogger.d(tag,msg);
            }
        });
    }

    @Deprecated
    public static String getDeviceIdentifier(Context context) {
        return DevicesUtils.getDeviceIdentifier(context);
    }

    /**
     * Hands Volley the app id, key and public key read through ConstantReader. A constant that
     * cannot be read becomes an empty argument.
     */
    private void initEncryption() {
        VolleySingleton.initEncryptionData(ConstantReader.getStringConstant("APISIX_APPID", ""),
                ConstantReader.getStringConstant("APISIX_KEY", ""),
                ConstantReader.getStringConstant("APISIX_PUBLIC_KEY", ""));
    }

    @Deprecated
    public static String getChannel() {
        return ChannelUtil.getInstance().getChannel();
    }

    @Deprecated
    public static String getDeviceModel() {
        return DevicesUtils.getDeviceModel();
    }

    @Deprecated
    public static int getFileStatus(Context context, File file) {
        return StorageHelper.getInstance().getFileStatus(context, file);
    }

    @Deprecated
    public static String getServerHost() {
        return ChannelUtil.getInstance().getChannel();
    }

    @Deprecated
    public static String getStoragePath() {
        return CacheManager.getInstance().getStoragePath();
    }

    @Deprecated
    public static String getCacheDir() {
        return DensityUtils.getCacheDir(getApplication());
    }

    public static String getNetworkType(Context context){
        return DevicesUtils.getNetworkType(context);
    }

    @Deprecated
    public static void handleIntent(Intent intent) {
        CacheManager.getInstance().handleIntent(intent);
    }

    /**
     * Returns true when no Application is available, the same answer as during exit.
     */
    public static boolean isExiting() {
        if (getApplication() == null) {
            return true;
        }

        return exiting;
    }

    @Deprecated
    public static boolean isRooted() {
        return DevicesUtils.isRooted();
    }

    @Deprecated
    public static void setStringPref(String key, String value) {
        SharedPreferencesUtil.getInstance().setString(getApplication(), key, value);
    }

    @Deprecated
    public static String getAppVersion() {
        return DensityUtils.getAppVersion();
    }

    public static boolean isStarted() {
        return started;
    }

    @Deprecated
    public static Map<String, Object> getExtraInfo(String type) {
        return CacheManager.getInstance().getExtraInfo(type);
    }

    /**
     * Double-checked locking. The volatile field ensures that a thread skipping the lock sees a
     * fully built instance.
     */
    public static UserAppHelper getInstance() {
        if (instance == null) {
            synchronized (UserAppHelper.class) {
                if (instance == null) {
                    instance = new UserAppHelper();
                }
            }
        }
        return instance;
    }

    @Deprecated
    public static void saveData(Context context, String key, String value) {
        DataStore.getInstance().save(context, key, value);
    }

    @Deprecated
    public static void setPolicyFlag(Context context, String key, boolean isAgree) {
        ErrorReporter.getInstance().setPolicyFlag(context, key, isAgree);
    }

    /**
     * Sets the type read by getAppTypeName, which UserAppEnv's helpers use to decide where native
     * calls run.
     */
    public static void setAppType(AppType type) {
        AppRuntimeConfig.appType = type;
    }


    @Deprecated
    public static Activity getCurrentActivity() {
        return ActivityTracker.getInstance(getApplication()).getCurrentActivity();
    }

    @Deprecated
    public static void configureSdk(Context context, String val) {
        ErrorReporter.getInstance().configure(context, val);
    }



    @Deprecated
    public static String getDeviceBrand(Context context) {
        return DevicesUtils.getDeviceBrand(context);
    }

    @Deprecated
    public static String getBuildType() {
        return ChannelUtil.getInstance().getBuildType();
    }

    /**
     * Writes the same preference that getDebugStatusOrDefault reads.
     */
    public static void setDebugStatus(int debug) {
        setIntPref(ConfigKeyProvider.decode(new byte[]{}, new byte[]{}), debug);
    }

    @Deprecated
    public static boolean isAppForeground() {
        return ActivityTracker.getInstance(getApplication()).isAppForeground();
    }

    /**
     * Reads the static debug flag. startWorkManager reads it once at start, while the CMStore
     * callback reads it again on every call.
     */
    public static boolean isDebugMode() {
        return AppRuntimeConfig.debug;
    }

    @Deprecated
    public static String getDeviceOs() {
        return DevicesUtils.getDeviceOs();
    }

    @Deprecated
    public static void removeCacheFile(String key) {
        CacheManager.getInstance().removeCacheFile(key);
    }

    public static String getAppTypeName() {
        return AppRuntimeConfig.appType.name;
    }

    public static boolean checkPayConfig() {
        if (ChannelUtil.getInstance().getChannel().contains("")) {
            return ConstantReader.getBooleanConstant("", false);
        }
        return false;
    }

    @Deprecated
    public static String getDeviceUdid() {
        return DevicesUtils.getDeviceUdid();
    }

    /**
     * Creates the singleton on first use, which also captures the Application.
     */
    public static Application getApplication() {
        return UserAppHelper.getInstance().application;
    }

    /**
     * The callback keeps the given context and checks isDebugMode on every call, so it follows
     * later changes to the flag. Log lines reach Logcat only in debug mode.
     */
    private void initCmStore(Context context) {
        CMStore.init(context, new CMStoreCallback() {
            @Override
            public Context getContext() {
                return context;
            }

            @Override
            public boolean isDebug() {
                return isDebugMode();
            }

            @Override
            public void log(String tag, String msg) {
                if (isDebugMode()) {
                    Log.i(tag, msg);
                }
            }
        });
    }

    @Deprecated
    public static void logError(String msg) {
        AppLogger.e("COM-UserAppHelper", msg);
    }

    @Deprecated
    public static int getIntPref(String key, int def) {
        return SharedPreferencesUtil.getInstance().getInt(getApplication(), key, def);
    }

    /**
     * 获取当前app占用的手机存储空间
     *
     * @return
     */
    @Deprecated
    public static long getStorageSize() {
        return StorageHelper.getInstance().getStorageSize(getApplication());
    }
    /**
     * 获取当前app activity 入栈顺序
     */
    @Deprecated
    public static List<Activity> getActivityStack(){
        return ActivityTracker.getInstance(getApplication()).getActivityStack();
    }

    @Deprecated
    public static String getAndroidId(Context context) {
        return VersionManager.getInstance().getVersionTag(context);
    }

    /**
     * Stores the level under the fixed "COM-game-debug" key, which resolveDebugLevel reads.
     */
    public static void setAppDebugStatic(int debug) {
        AppLogger.d("COM-UserAppHelper", "setAppDebugStatic---debug:" + debug);
        setIntPref("COM-game-debug", debug);
    }

    /**
     * 杀死当前应用的所有进程
     */
    public static void killAppProcesses(Context context) {
        // Collects the pids of the package's main process and of each process named
        // package:suffix, then kills every non-zero pid. If the calling process is among them, it
        // is killed as well, so code after this call may not run. Any exception is printed and
        // swallowed.
        try {
            if (null == context) return;

            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
            final Iterator<ActivityManager.RunningAppProcessInfo> appProcesses;
            // A null or empty process list leaves the iterator null, so nothing is killed.
            if (runningAppProcesses != null && !runningAppProcesses.isEmpty()) {
                appProcesses = runningAppProcesses.iterator();
            } else {
                appProcesses = null;
            }

            if (null != appProcesses) {
                List<Integer> pidList = new ArrayList<>();
                String processName = context.getPackageName();
                while (appProcesses.hasNext()) {
                    ActivityManager.RunningAppProcessInfo appProcess = appProcesses.next();
                    // Example: for the package com.app, "com.app" and "com.app:push" match, but
                    // "com.appx" does not.
                    if (appProcess.processName.equals(processName) || appProcess.processName.startsWith(processName + ":")) {
                        pidList.add(appProcess.pid);
                    }
                }

                for (int pid : pidList) {
                    if (0 != pid) {
                        AppLogger.d("COM-BaseActivity", "killProcess：" + pid);
                        android.os.Process.killProcess(pid);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a requested mode to a debug level. Mode 1 returns the stored COM-game-debug value. Mode
     * 3 returns 1 only when that value is 1 and logging is enabled. Any other mode returns 0.
     * Example: with a stored 1 and logging off, mode 1 gives 1 but mode 3 gives 0.
     */
    public static int resolveDebugLevel(int fromIntent) {
        int result = 0;
        switch (fromIntent) {
            case 1:
                result = getIntPref("COM-game-debug", 0);
                break;
            case 3:
                if (getIntPref("COM-game-debug", 0) == 1 && AppLogger.isLogEnabled()) {
                    result = 1;
                } else {
                    result = 0;
                }
                break;
            default:
                break;
        }
        AppLogger.d("COM-UserAppHelper", "getAppDebugStatic---debugLevel:" + fromIntent + ",result:" + result);
        return result;
    }

    /**
     * The steps run in sequence: the encryption data and the request interceptor are both in place
     * before fetchConfig is called. Third-party initialization runs last, and only when
     * StartupChecker.shouldInit returns true for the application.
     */
    public void init() {
        initCmStore(application);
        startWorkManager();
        ChannelUtil.getInstance().init(application);
        ExtInitializer.init(application);
        initEncryption();
        VolleySingleton.registerIntercepter(new RequestIntercepter() {


            @Override
            public boolean isNetworkReachable() {
                return true;
            }

            @Override
            public boolean isRequestOnIntercept(String url, String funcName) {
                if (NetworkMonitor.getInstance().isEnabled()) {
                    List<String> list = NetworkMonitor.getInstance().getInterceptList();
                    if (funcName != null && funcName.equals("remotecfg")) {
                        AppLogger.d("COM-UserAppHelper", "CONFIG URL = " + url);
                        if (url.contains("appUpgrade") ) {
                            return false;
                        }
                    }
                    return funcName != null && list.contains(funcName);
                }
                return false;
            }

            @Override
            public void networkOnStart(String url, String func, String netMac) {
                // A null or empty netMac is replaced by an empty string here and in each callback
                // below, so NetworkMonitor never receives null for it.
                NetworkMonitor.getInstance().onStart(url, TextUtils.isEmpty(netMac) ? "" : netMac, func);
            }

            @Override
            public void networkOnFail(String url, String err, String func, int time, String netMac) {
                NetworkMonitor.getInstance().onFail(url, TextUtils.isEmpty(netMac) ? "" : netMac, err, func, time);
            }

            @Override
            public void networkOnTimeoutFail(String url, String err, String func, int second, String netMac) {
                NetworkMonitor.getInstance().onTimeoutFail(url, TextUtils.isEmpty(netMac) ? "" : netMac, func, second);
            }

            @Override
            public void networkOnSuccess(String url, String func, int second, String netMac) {
                NetworkMonitor.getInstance().onSuccess(url, TextUtils.isEmpty(netMac) ? "" : netMac, func, second);
            }

            @Override
            public void networkOnCodeFail(String url, String err, String func, String code, int second, String netMac) {
                NetworkMonitor.getInstance().onCodeFail(url, TextUtils.isEmpty(netMac) ? "" : netMac, err, func, code, second);
            }
        });
        OnlineConfigManager.getInstance().fetchConfig();

        if (StartupChecker.shouldInit(application)) {
            ThirdPartyInitializer.init();
        }
    }

    /**
     * 执行启动任务
     */
    public void runStartupTasks() {
        // Does nothing while no task list exists. Null entries are skipped, and the rest run in
        // list order.
        if (startupTasks == null) {
            return;
        }
        for (StartupTask task : startupTasks) {
            if (task != null) {
                task.execute();
            }
        }
    }

    public void resetExiting() {
        exiting = false;
    }

    /**
     * Exit order: CacheManager is notified, the close events are sent, the exit hooks run and the
     * exiting flag is raised. Only then are the app's processes killed, and System.exit ends this
     * process if it is still running.
     */
    public void exitApp() {
        logInfo("app exit..");
        getInstance().notifyAppLaunch();
        LauncherUtil.onEvent("app", "app_close");
        LauncherUtil.onNewEvent("app_close");
        AppExitHelper.onAppExit(getApplication());
        exiting = true;
        killAppProcesses(getApplication());
        System.exit(0);
    }

    /**
     * 注册任务运行状态跟踪
     *
     * @param taskName         任务名称
     * @param isTaskEveryStart 是否每次程序启动都运行此任务
     */
    public void registerTask(String taskName, boolean isTaskEveryStart) {

        // A one-time task starts as complete if an earlier launch persisted it as done. An
        // every-start task always starts incomplete. Registering a name that already exists
        // overwrites its status.
        boolean isComplete = false;
        if (!isTaskEveryStart) {       //如果不是每次都执行任务,则检测此任务是否已经完成过
            // The key is a derived prefix plus the task name, the same key that markTaskDone
            // writes.
            isComplete = SharedPreferencesUtil.getInstance().getBoolean(getApplication(), ConfigKeyProvider.decode(new byte[]{}, new byte[]{}) + taskName, false);
        }
        taskStatus.put(taskName, isComplete);
        logWithTag("COM-UserAppHelper", "" + taskName + ",是否每次启动任务:" + isTaskEveryStart + "" + isComplete + ")");
    }

    public Context getAppContext() {
        return appContext;
    }

    /**
     * Stores the context that getAppContext returns. Only the first call in the process writes the
     * start log.
     */
    public void attachContext(Context context) {
        if (!startLogged) {
            logInfo("app started...");
            startLogged = true;
        }
        appContext = context;
    }

    public void notifyAppLaunch() {
        CacheManager.getInstance().notifyAppLaunch(getApplication());
    }

    public boolean isAppReady() {
        return appReady;
    }

    /**
     * @param isTaskEveryStart 是否每次程序启动都运行此任务
     */
    public void markTaskDone(String taskName, boolean isTaskEveryStart) {
        // An already completed task returns early, so the persisted flag and the log are written
        // only once. A name that was never registered is added as complete.
        if (taskStatus.containsKey(taskName)) {
            if (taskStatus.get(taskName)) {
                return;
            }
        }

        taskStatus.put(taskName, true);
        // Only one-time tasks are persisted, so every-start tasks are incomplete again after a
        // restart.
        if (!isTaskEveryStart) {
            SharedPreferencesUtil.getInstance().setBoolean(getApplication(), ConfigKeyProvider.decode(new byte[]{}, new byte[]{}) + taskName, true);
        }
        logWithTag("COM-UserAppHelper", "启动任务通知完成(任务名称:" + taskName + ",是否每次启动任务:" + isTaskEveryStart + ")");
    }

    /**
     * 检测所有的启动任务
     */
    public boolean areAllTasksDone() {
        // An empty map counts as all done. Otherwise the first incomplete entry found is logged
        // and the check returns false. Because the map is a HashMap, which incomplete task gets
        // logged first is not fixed.
        if (taskStatus.size() == 0) {
            logWithTag("COM-UserAppHelper", "没有注册启动任务");
            return true;
        }
        Iterator iterator = taskStatus.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            if (entry.getValue() == null || !(boolean) entry.getValue()) {
                if (entry.getKey() != null) {
                    logWithTag("COM-UserAppHelper", "启动任务未完成(taskName:" + entry.getKey() + ")");
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Only the first call sets the flag and writes the log; later calls do nothing.
     */
    public void restoreAppInfo() {
        if (!appInfoRestored) {
            appInfoRestored = true;
            logInfo("还原应用信息了");
        }
    }

    public boolean isAppInfoRestored() {
        return appInfoRestored;
    }

    public void setAppReady(boolean appReady) {
        this.appReady = appReady;
    }

    public boolean isUploadEnabled() {
        return uploadEnabled;
    }


    /**
     * 记录当前activity名
     */
    public void recordActivityName(Activity activity) {
        // A null activity is ignored, and the previously recorded name stays in place.
        if (activity == null) {
            return;
        }
        currentActivityName = activity.getClass().getName();
    }

}
