/*
 * Tracks app launch statistics: total launches, launches per day, distinct launch days, the
 * first-play timestamp and the previous launch time. Persistence is split across UserAppHelper int
 * prefs, GamePrefs and SharedPreferencesUtil. The constructor loads the launch count and records
 * the launch time, and recordLaunch increments the counters. The day-based counters only work
 * after isValidDay has loaded or created the stored first day. getPlayDayTotal measures elapsed
 * days from the firstLaunchTime field, which only getDaysSinceFirstLaunch sets.
 */
package com.common.common.utils;

import android.content.Context;
import android.content.res.AssetManager;

import com.common.common.AppType;
import com.common.common.LauncherUtil;
import com.common.common.UserAppHelper;
import format.DateFormatFactory;
import codec.ConfigKeyProvider;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 启动日期管理类
 * 获取应用的启动日期：首次运行、今日首次启动
 * 如果系统时间被修改，可能引起判断错误
 *
 */
public class LaunchDayTracker {

    private static final String TAG = "COM-AppLuncherDay";

    private static volatile LaunchDayTracker instance;
    /**
     * The nullable Integer cache fields (launchDayTotal, launchDayCount, firstRunDay, lastPlayDay)
     * stay null until first loaded from SharedPreferencesUtil. A stored -1 means "absent" and is
     * replaced with an initial value.
     */
    private Integer launchDayTotal;
    private Integer launchDayCount;
    private Integer firstRunDay;
    private int launchCount = 0;
    //当天的启动次数
    private int todayLaunchCount = 0;
    private boolean firstLaunchToday = false;
    private long lastLaunchTime = 0;
    private Integer lastPlayDay;
    /**
     * Set to false, and never back to true in this instance, when isValidDay finds no stored first
     * day and the day passed is not 1.
     */
    private boolean enabled = true;
    private long firstLaunchTime;

    private LaunchDayTracker() {
        String androidId = UserAppHelper.getAndroidId(UserAppHelper.getApplication());
        // Launch count is keyed by a decoded prefix plus the Android ID. updateLastLaunchTime runs
        // here, so lastLaunchTime holds the previous launch's time once the singleton exists.
        launchCount = UserAppHelper.getIntPref(ConfigKeyProvider.decode(new byte[]{}, new byte[]{}) + androidId, 0);
        updateLastLaunchTime();
    }

    private void updateLaunchDay(Context context) {
        // Each LauncherUtil day value gets its own counter key. For example, a stored 0 marks
        // today's first launch and becomes 1, and the next launch that day reads 1 and stores 2.
        int launcherDays = LauncherUtil.getLauncherDays(context);
        String key = ConfigKeyProvider.decode(new byte[]{}, new byte[]{}) + launcherDays;
        int dayCount = UserAppHelper.getIntPref(key, 0);
        todayLaunchCount = dayCount;
        if (todayLaunchCount == 0) {//表明，今天第一次启动
            firstLaunchToday = true;
        }
        todayLaunchCount++;
        UserAppHelper.setIntPref(key, todayLaunchCount);
    }

    public static LaunchDayTracker getInstance() {
        if (instance == null) {
            synchronized (LaunchDayTracker.class) {
                if (instance == null) {
                    instance = new LaunchDayTracker();
                }
            }
        }
        return instance;
    }

    /**
     * 第一次运行游戏的时间戳
     */
    public static int getFirstPlayTime(Context context) {
        if(context != null) {
            // Game apps read the GamePrefs timestamp in seconds and substitute the current time
            // without saving it. Other apps persist the value so it stays fixed.
            if (AppType.C_GAME_APP.equals(UserAppHelper.getAppTypeName())) {
                int time = GamePrefs.getInstance(context).getInt("user_firstPlayTime", 0);
                if (time == 0) {
                    time = (int) (System.currentTimeMillis() / 1000);
                }
                return time;

            } else {
                long first_time = UserAppHelper.getIntPref("user_firstPlayTime", 0);
                //首次新老游戏用户均未记录值
                if (first_time == 0 && assetExists("oldVersion.txt") ) {
                    GamePrefs prefs = GamePrefs.getInstance(context);
                    first_time = prefs.getInt("user_firstPlayTime", 0);
                    UserAppHelper.setIntPref("user_firstPlayTime", (int) first_time);
                }
                //如果旧版本也获取不到，就默认为当前时间
                if (first_time == 0) {
                    first_time = System.currentTimeMillis() / 1000;
                    UserAppHelper.setIntPref("user_firstPlayTime", (int) first_time);
                }
                return (int) first_time;
            }
        }
        return 0;
    }

    //Android App启动时游戏次数不能少于1
    public static int getPlayTimes(Context context) {
        if(context != null) {
            if (AppType.C_GAME_APP.equals(UserAppHelper.getAppTypeName())) {
                int times = GamePrefs.getInstance(context).getInt("user_playTimes", 0);
                // Returns at least 1 on every path with a context. Non-game apps also persist the
                // 1 so later reads agree.
                if (times == 0) {
                    times = 1;
                }
                return times;
            } else {
                int times = UserAppHelper.getIntPref("user_playTimes", 0);
                //首新老游戏用户均未记录值
                if (times == 0 && assetExists("oldVersion.txt")) {
                    GamePrefs prefs = GamePrefs.getInstance(context);
                    times = prefs.getInt("user_playTimes", 0);
                    UserAppHelper.setIntPref("user_playTimes", times);
                }
                //如果旧版本也获取不到
                if (times == 0) {
                    UserAppHelper.setIntPref("user_playTimes", 1);
                    times = 1;
                }
                return times;
            }
        }
        return 0;
    }

    /**
     * 检查asset中是否有该文件
     * @param filePath 文件的路径
     * @return 是否存在
     */
    private static boolean assetExists(String filePath) {
        // Existence is tested by opening and closing the asset stream; any exception, not only a
        // missing file, yields false.
        boolean bRet = true;
        AssetManager assetManager = UserAppHelper.getApplication().getAssets();
        try {
            InputStream inputStream = assetManager.open(filePath);
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.log(TAG,filePath + "");
            bRet = false;
        }
        return bRet;
    }

    /**
     * 记录每次启动时间
     */
    public void recordLaunch(Context context) {
        String androidId = UserAppHelper.getAndroidId(context);
        //每次启动记录启动数据
        String key = ConfigKeyProvider.decode(new byte[]{}, new byte[]{}) + androidId;
        // Read-increment-write, e.g. stored 4 becomes 5 and is saved. Calling this twice in one
        // launch counts twice.
        int savedLaunchCount = UserAppHelper.getIntPref(key, 0);
        this.launchCount = savedLaunchCount + 1;
        UserAppHelper.setIntPref(key, launchCount);
        updateLaunchDay(context); //记录当天的启动次数
        if (AppLogger.debugEnabled) {
            UserAppHelper.logWithTag(TAG, androidId + "" + launchCount + "" + todayLaunchCount + "");
        }
    }

    /**
     * Counts distinct days passed in, using firstRunDay as the last counted day. For example, with
     * firstRunDay 3, day 5 raises it to 5 and increments the count, while day 5 again changes
     * nothing.
     */
    public int getLaunchDayCount(int day) {
        if(!isValidDay(day)) {
            return 0;
        }
        if (launchDayCount == null) {
            int nValue = SharedPreferencesUtil.getInstance().getInt(ConfigKeyProvider.decode(new byte[]{}, new byte[]{}), -1);
            if (nValue == -1) {
                SharedPreferencesUtil.getInstance().setInt(ConfigKeyProvider.decode(new byte[]{}, new byte[]{}), 1);
                nValue = 1;
            }
            launchDayCount = nValue;
        }
        // firstRunDay is non-null here because isValidDay returns true only after loading or
        // storing it.
        if (day > firstRunDay) {
            firstRunDay = day;
            SharedPreferencesUtil.getInstance().setInt(ConfigKeyProvider.decode(new byte[]{}, new byte[]{}), day);
            launchDayCount++;
            SharedPreferencesUtil.getInstance().setInt(ConfigKeyProvider.decode(new byte[]{}, new byte[]{}), launchDayCount);
        }
        return launchDayCount;
    }

    public boolean isReadyToShow() {
        boolean isFrontPermission = PermissionChecker.getInstance().isPermissionGranted(UserAppHelper.getApplication());
        boolean isHomePermission = PermissionChecker.getInstance().isOtherPermissionGranted(UserAppHelper.getApplication());
        // Both PermissionChecker checks must pass.
        return isFrontPermission && isHomePermission;
    }

    public int getPlayDayTotal(int day) {
        if(!isValidDay(day)) {
            return 0;
        }
        int curDay = 1;
        if (firstLaunchTime != 0) {
            // Whole days elapsed plus one, e.g. 36 hours after firstLaunchTime gives 1 + 1 = 2. If
            // getDaysSinceFirstLaunch has not run, firstLaunchTime is 0 and curDay stays 1.
            curDay = (int) ((System.currentTimeMillis() - firstLaunchTime) / 86400L / 1000) + 1;
            if (curDay <= 0) {
                curDay = 1;
            }
        }
        if (lastPlayDay == null) {
            int nValue = SharedPreferencesUtil.getInstance().getInt(ConfigKeyProvider.decode(new byte[]{}, new byte[]{}), -1);
            // On first use the stored last play day starts at curDay, so the total starts at 1
            // without counting today twice.
            if (nValue == -1) {
                SharedPreferencesUtil.getInstance().setInt(ConfigKeyProvider.decode(new byte[]{}, new byte[]{}), curDay);
                nValue = curDay;
            }
            lastPlayDay = nValue;
        }
        if (launchDayTotal == null) {
            int nValue = SharedPreferencesUtil.getInstance().getInt(ConfigKeyProvider.decode(new byte[]{}, new byte[]{}), -1);
            if (nValue == -1) {
                SharedPreferencesUtil.getInstance().setInt(ConfigKeyProvider.decode(new byte[]{}, new byte[]{}), 1);
                nValue = 1;
            }
            launchDayTotal = nValue;
        }
        // The total only grows when curDay moves past the stored day. Going back to an earlier
        // day, for example after a clock change, does nothing.
        if (curDay > lastPlayDay) {
            lastPlayDay = curDay;
            SharedPreferencesUtil.getInstance().setInt(ConfigKeyProvider.decode(new byte[]{}, new byte[]{}), curDay);
            launchDayTotal++;
            SharedPreferencesUtil.getInstance().setInt(ConfigKeyProvider.decode(new byte[]{}, new byte[]{}), launchDayTotal);
        }
        return launchDayTotal;
    }

    public int getLaunchCount() {
        return this.launchCount;
    }

    /**
     * 启动日期(首次运行日期后第一天，启动日期为1)
     */
    public int getLaunchDayIndex(Context context) {
        int days = getDaysSinceFirstLaunch(context);
        // Returns -1 instead of 0 when day tracking is disabled or not yet initialised for a later
        // day.
        if (!isValidDay(days)) {
            return -1;
        }
        return getLaunchDayCount(days);
    }

    public void updateLastLaunchTime() {
        String keyLastLaunch = ConfigKeyProvider.decode(new byte[]{}, new byte[]{});
        // Keeps the previously stored time in lastLaunchTime, and only overwrites the stored value
        // with a later time. Calling this again in the same process makes lastLaunchTime this
        // launch's time.
        lastLaunchTime = SharedPreferencesUtil.getInstance().getLong(keyLastLaunch, 0);
        long curTime = System.currentTimeMillis();
        if (curTime > lastLaunchTime) {
            SharedPreferencesUtil.getInstance().setLong(keyLastLaunch, curTime);
        }
        AppLogger.log(TAG, "appLastLaunchTime.>" + lastLaunchTime + "<..curTime.." + ">" + curTime);
    }

    /**
     * 今天是否第一次启动
     */
    public boolean isFirstLaunchToday() {
        return firstLaunchToday;
    }

    public boolean isValidDay(int day) {
        if (!enabled) {
            return false;
        }
        if (firstRunDay == null) {
            int value = SharedPreferencesUtil.getInstance().getInt(ConfigKeyProvider.decode(new byte[]{}, new byte[]{}), -1);
            // With nothing stored, only day 1 initialises tracking; any other day disables it for
            // the rest of the process. Once firstRunDay is loaded, every day passes.
            if (value == -1) {
                if (day == 1) {
                    SharedPreferencesUtil.getInstance().setInt(ConfigKeyProvider.decode(new byte[]{}, new byte[]{}), day);
                    firstRunDay = day;
                } else {
                    enabled = false;
                    return false;
                }
            } else {
                firstRunDay = value;
            }
        }
        return true;
    }

    /**
     * 未安装版本的应用启动次数
     */
    public int getNonInstallLaunchCount() {
        // Counts launches only for builds LauncherUtil does not treat as the install version;
        // otherwise returns 0.
        if (!LauncherUtil.isInstallVersion(UserAppHelper.getApplication())) {
            return getLaunchCount();
        }
        return 0;
    }

    public long getLastLaunchTime() {
        return lastLaunchTime;
    }

    /**
     * 获取应用距离首次运行时间天数
     */
    public int getDaysSinceFirstLaunch(Context context) {
        if (context == null) {
            context = UserAppHelper.getApplication();
        }
        if (context == null) {
            return 0;
        }
        long firstLaunchTime;

        if (AppType.C_GAME_APP.equals(UserAppHelper.getAppTypeName())) {
            // Stored in seconds and converted to milliseconds. An unset game value stays 0 and
            // takes the first-run branch below.
            firstLaunchTime = GamePrefs.getInstance(context).getInt("user_firstPlayTime", 0);
            firstLaunchTime *= 1000L;

        } else {
            long first_time = UserAppHelper.getIntPref("user_firstPlayTime", 0);
            //首次新老游戏用户均未记录值
            if (first_time == 0 && assetExists("oldVersion.txt")) {
                first_time = GamePrefs.getInstance(context).getInt("user_firstPlayTime", 0);
                UserAppHelper.setIntPref("user_firstPlayTime", (int) first_time);
            }
            //如果旧版本也获取不到，就默认为当前时间
            if (first_time == 0) {
                first_time = System.currentTimeMillis() / 1000;
                UserAppHelper.setIntPref("user_firstPlayTime", (int) first_time);
            }
            firstLaunchTime = first_time * 1000L;
        }
        // Cached for getPlayDayTotal. The local variable shadows the field until this assignment.
        this.firstLaunchTime = firstLaunchTime;
        // Only the game-app path can reach 0 here, because the other path replaces 0 with the
        // current time. A negative stored value falls through to return 0.
        if (firstLaunchTime == 0) {
            // 首次运行
            if (AppLogger.debugEnabled) {
                long currentTime = System.currentTimeMillis();
                // Logging only, formatted in the Asia/Shanghai time zone.
                TimeZone chinaTimeZone = TimeZone.getTimeZone("Asia/Shanghai");
                String data = DateUtil.formatDate(currentTime, DateFormatFactory.createFormat(), chinaTimeZone);
                UserAppHelper.logWithTag(TAG, String.format(Locale.ENGLISH, "首次运行，记录时间:%s", data));
            }
            return 1;
        } else if (firstLaunchTime > 0) {
            // 之前运行过，直接计算
            long currentTime = System.currentTimeMillis();
            if (AppLogger.debugEnabled) {
                TimeZone chinaTimeZone = TimeZone.getTimeZone("Asia/Shanghai");
                SimpleDateFormat sdf = DateFormatFactory.createFormat();
                String firstLaunchDate = DateUtil.formatDate(firstLaunchTime, sdf, chinaTimeZone);
                String currentDate = DateUtil.formatDate(currentTime, sdf, chinaTimeZone);
                UserAppHelper.logWithTag(TAG, String.format(Locale.ENGLISH, "获取启动日期，首次运行时间:%s, 当前时间:%s", firstLaunchDate, currentDate));
            }
            // Adds 1 to DateUtil.daysBetween, so a result of 0 there reports day 1.
            return DateUtil.daysBetween(firstLaunchTime, currentTime) + 1;
        }
        return 0;
    }
}
