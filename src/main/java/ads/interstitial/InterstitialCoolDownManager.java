package ads.interstitial;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.common.common.LauncherUtil;
import com.common.common.UserAppHelper;
import com.common.common.helper.AdsManagerHelper;
import com.common.common.utils.AppLogger;
import com.common.common.utils.DateUtil;
import com.common.common.utils.LaunchDayTracker;
import com.common.common.utils.SharedPreferencesUtil;
import com.common.common.workmanager.WorkManagerHelper;
import json.JsonHelper;

import app.statistics.StatsReporter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;

/**
 * @description: Smart interstitial cooldown system helps users keep balanced ad experience
 * 智能插屏间隔系统帮助用户保持平衡的广告体验
 * - Cooldown = max(remote configured interval, base cooldown + behavior adjustment) × personal multiplier
 * - 插屏间隔 = max(广告配置的插屏间隔, 基础冷却 + 行为调整) * 个性化倍率
 * Steps / 步骤：
 * 1. Record daily behavior scores / 记录每日行为得分
 * 2. Calculate weighted average score / 计算加权平均得分
 * 3. Calculate behavior adjustment from the score / 根据得分计算行为调整时长
 * 4. Calculate base cooldown from active days / 根据活跃天数计算基础冷却
 * 5. Personalization from complete-play records / 根据完播记录计算个性化倍率
 *
 *  When the feature switch is off, the configured interval is left unchanged.
 *  功能开关关闭时，不调整插屏间隔。
 */
public class InterstitialCoolDownManager {
  /**
   * This default is used until refreshConfig runs with the feature on. Event scoring reads
   * whichever config is current.
   */
  private volatile CooldownConfig config = AdsSwitchConfig.defaultConfig();

  private static volatile InterstitialCoolDownManager instance;
  private static ExecutorService cooldownExecutor;
  // Main thread handler for delayed event records
  // 主线程 Handler（用于延迟记录事件）
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  // Whether a rewarded video started playing and has not finished yet / 激励视频是否已开始播放但尚未结束
  private static final String SP_VIDEO_PLAY = "SP_INTERSTITIAL_PENDING_VIDEO_PLAY";
  // Share preference key / 每日行为得分记录的key
  private static final String SP_SCORE = "SP_INTERSTITIAL_DAILY_SCORE";
  // Share preference key / 最近几次完播/未完播记录的key
  private static final String SP_COMPLETE = "SP_INTERSTITIAL_COMPLETE_PLAY_RECORDS";
  // Log tag / 日志tag
  private static final String TAG = "COM-InterstitialCoolDown";
  // previous pending video task to cancel / 上一个待执行的视频完播任务
  private Runnable pendingVideoTask;
  // previous pending insert-close task to cancel / 上一个待执行的插屏关闭任务
  private Runnable pendingInsertTask;
  // Background switch marker and timestamp / 后台切前台标记与时间戳
  private volatile boolean backgroundSwitched = false;
  private volatile long lastForegroundTime;

  // Cache fields
  private static volatile Double cachedPersonalRate;
  /**
   * After the first computation each result is kept in these static fields. Later calls return the
   * stored value instead of recomputing.
   */
  private static volatile Integer cachedCooldownSeconds;
  private static volatile Integer cachedAddTime;
  private static volatile Double cachedScore;
  private static volatile Integer cachedBaseTime;
  private static volatile Integer cachedActiveDays;

  private InterstitialCoolDownManager() {
  }

  public static InterstitialCoolDownManager getInstance() {
    if (instance == null) {
      synchronized (InterstitialCoolDownManager.class) {
        if (instance == null) {
          instance = new InterstitialCoolDownManager();
        }
      }
    }
    return instance;
  }

  /**
   * Mark that app has switched to background
   * 标记已切到后台
   */
  public void markSwitchedToBackground() {
    backgroundSwitched = true;
  }

  /**
   * Record and report ad-related behavior action type.
   * 记录并埋点上报用户广告行为动作类型。
   *
   * @param actionType Action type / 动作类型
   * @param adAdd      Behavior score / 行为分值
   */
  public void logAdBehavior(int actionType, int adAdd) {
    HashMap<String, Object> params = new HashMap<>(4);
    params.put("action_type", actionType);
    params.put("ad_add", adAdd);

    String source;
    // Types 3, 4 and 8 are reported as interstitial. All others, including 5 from cold start, are
    // reported as rewarded.
    switch (actionType) {
      case 3:
      case 4:
      case 8:
        source = "interstitial";
        break;
      default:
        source = "rewarded";
    }
    params.put("source", source);
    StatsReporter.reportEvent("ad_behavior_record", params);
  }

  /**
   * Whether the background cooldown protection period since the last foreground switch has passed.
   * 距上次切到前台是否已过后台冷却保护期。
   */
  public boolean shouldShowInterstitial() {
    if (!AdsSwitchConfig.isEnabled()) {
      return true;
    }
    // While the feature is on, no interstitial is allowed while the app is in the background.
    if (!UserAppHelper.isAppForeground()) {
      return false;
    }
    // Background protection threshold (ms) / 后台冷却保护阈值（毫秒）
    long exposureGap = AdsSwitchConfig.getBackgroundProtectionMillis();
    long elapsed = System.currentTimeMillis() - lastForegroundTime;
    // True means the protection period has passed. lastForegroundTime starts at 0, so before any
    // foreground switch elapsed equals the full epoch time and this is true.
    boolean protectionPassed = elapsed > exposureGap;
    AppLogger.d(
        TAG,
        "距上次切到前台已过 " + elapsed / 1000.0 +
            "s, 间隔阈值 " + exposureGap / 1000.0 + "s" +
            ", 是否已过后台冷却保护期：" + protectionPassed);
    return protectionPassed;
  }

  /**
   * Refresh cooldown config and apply interval
   * 刷新配置并应用插屏间隔。
   */
  public void refreshConfig() {
    if (!AdsSwitchConfig.isEnabled()) {
      AppLogger.d(TAG, "功能开关：ad_insert_diffuser_switch = false，关闭设置广告插屏间隔");
      return;
    }
    // The config must be replaced before applyInterval, which reads decayRate, completePlayCount
    // and the rule lists from it.
    config = AdsSwitchConfig.getConfig();
    initDailyScores();
    applyInterval();
  }

  /**
   * Report cooldown result (for analytics)
   * 上报冷却时间计算结果，用于分析计算的合理性
   */
  public void reportCooldown() {
    HashMap<String, Object> params = new HashMap<>(8);
    params.put("cooldown_seconds", computeInterstitialInterval());
    params.put("base_time", computeBaseCooldown());
    params.put("add_time", computeAddTime());
    params.put("personal_rate", computePersonalRate());
    params.put("score", computeWeightedAverageScore());
    params.put("active_days", getActiveDays());
    params.put("action", "apply");
    StatsReporter.reportEvent("ad_cooldown", params);
  }

  /**
   *  Record the score of event type 5 on the worker thread.
   *  在工作线程记录事件类型 5 的得分
   */
  public void recordColdStart() {
    getExecutor().execute(new Runnable() {
      @Override
      public void run() {
        if (!AdsSwitchConfig.isEnabled()) {
          return;
        }
        recordEventScore(5);
      }
    });
  }

  /**
   * Handle app foreground switch for interstitial cooldown.
   * 处理用户前后台切换
   */
  public void onAppForeground() {
    // lastForegroundTime is set only once markSwitchedToBackground has run. A cold start leaves it
    // unchanged.
    if (!backgroundSwitched) {
      AppLogger.d(TAG, "冷启动进入前台，非前后台切换，不记录冷却时间");
      return;
    }
    lastForegroundTime = System.currentTimeMillis();
    AppLogger.d(TAG, "用户切到前台，记录当前时间：" + DateUtil.formatDate(
        lastForegroundTime,
        "yyyy-MM-dd HH:mm:ss",
        TimeZone.getDefault()));
    recordForegroundEvent();
  }

  /**
   * Record the score of event type 4 on the worker thread.
   * 在工作线程记录事件类型 4 的得分
   */
  public void recordForegroundEvent() {
    getExecutor().execute(new Runnable() {
      @Override
      public void run() {
        if (!AdsSwitchConfig.isEnabled()) {
          return;
        }
        recordEventScore(4);
      }
    });
  }

  /**
   * Handle ad events and update behavior scores.
   * 处理广告相关事件并累计用户行为得分。
   *
   * @param eventId Ad event id / 广告事件 id
   */
  public void onAdEvent(String eventId) {
    if (TextUtils.isEmpty(eventId)) {
      AppLogger.d(TAG, "入参eventId 为空，新事件有误，跳过行为分计算流程");
      return;
    }
    getExecutor().execute(new Runnable() {
      @Override
      public void run() {
        if (!AdsSwitchConfig.isEnabled()) {
          return;
        }
        switch (eventId) {
          // 激励视频播放
          case "video_play":
            boolean hasPendingPlaying =
                SharedPreferencesUtil.getInstance().getBoolean(SP_VIDEO_PLAY, false);
            // The play flag lives in SharedPreferences. A play left open before a restart is
            // therefore also counted as unfinished at the next play.
            if (hasPendingPlaying) {
              // 前一个激励视频还没结束，记录行为得分并记为未完播
              recordEventScore(6);
              saveCompletePlayRecord(false);
            }
            SharedPreferencesUtil.getInstance().setBoolean(SP_VIDEO_PLAY, true);
            break;
          case "video_click":
            recordEventScore(1);
            break;
          case "video_fail":
            // A failure adds no immediate score. Only type 7, delayed 60 seconds, may be recorded.
            SharedPreferencesUtil.getInstance().setBoolean(SP_VIDEO_PLAY, false);
            saveCompletePlayRecord(false);
            // Failure and success share pendingVideoTask, so a newer video result cancels the
            // older delayed record.
            pendingVideoTask = scheduleEvent(7,
                pendingVideoTask);
            break;
          case "video_success":
            SharedPreferencesUtil.getInstance().setBoolean(SP_VIDEO_PLAY, false);
            recordEventScore(2);
            saveCompletePlayRecord(true);
            pendingVideoTask = scheduleEvent(7,
                pendingVideoTask);
            break;
          case "insert_close":
            recordEventScore(3);
            pendingInsertTask = scheduleEvent(8,
                pendingInsertTask);
            break;
          default:
            break;
        }
      }
    });
  }

  // ==================== Internal utils ====================
  // 内部工具

  /**
   * Apply interstitial interval using current config.
   * 应用当前配置对应的插屏间隔。
   */
  private void applyInterval() {
    AdsManagerHelper.getInstance().setAdsIntInterval(computeInterstitialInterval());

    // Report cooldown time, facilitate analysis
    // 上报冷却时间，方便分析计算的合理性
    reportCooldown();
  }

  /**
   * Schedule an event record after 60 seconds, cancel previous task if exists.
   * The event is only recorded if UserAppHelper.isAppForeground() is true at that time.
   * 60 秒后记录事件，如果存在之前的任务则取消。
   *
   * @param eventType    Event type / 事件类型
   * @param previousTask Previous pending task / 之前的任务
   * @return New pending task / 新的任务
   */
  private Runnable scheduleEvent(int eventType, Runnable previousTask) {
    // Removing the previous callback means a burst of events of one kind records at most one
    // delayed score.
    if (previousTask != null) {
      mainHandler.removeCallbacks(previousTask);
    }
    Runnable newTask = new Runnable() {
      @Override
      public void run() {
        // This runs on the main thread 60 seconds later. If the app is not in the foreground then,
        // nothing is recorded.
        if (UserAppHelper.isAppForeground()) {
          recordEventScore(eventType);
        }
      }
    };
    mainHandler.postDelayed(newTask, 60 * 1000L);
    return newTask;
  }

  /**
   * Save the latest completePlayCount play records; drop the earliest ones beyond that.
   * 保存最近 completePlayCount 次播放记录，超出时移除最早的记录。
   *
   * @param isComplete Whether the play was complete / 是否完播
   */
  private void saveCompletePlayRecord(boolean isComplete) {
    List<Boolean> records = loadCompleteRecords();
    records.add(isComplete);
    // Keep only the most recent K records where K = completePlayCount
    int keep = config.completePlayCount;
    // A completePlayCount of 0 or less empties the list on every save.
    while (records.size() > keep) {
      records.remove(0);
    }
    SharedPreferencesUtil.getInstance().setString(SP_COMPLETE, JsonHelper.GSON.toJson(records));
  }

  /**
   * Persist daily score records.
   * 保存每日得分记录。
   */
  private void saveDailyScores(List<DailyScore> scores) {
    SharedPreferencesUtil.getInstance().setString(SP_SCORE, JsonHelper.GSON.toJson(scores));
  }

  /**
   * Rebuild daily records for 5 days ago up to today.
   * 重建 5 天前到今天的每日记录。
   * Existing records are kept; days without a record get an empty one.
   * 已有记录保留，缺少记录的日期补一条空记录。
   */
  private synchronized void initDailyScores() {
    List<DailyScore> existing = loadDailyScores();

    // The result always has six entries, ordered oldest to newest with today last. The weighted
    // average reads them by position from the tail, so this order matters. Stored entries outside
    // the window are dropped.
    List<DailyScore> result = new ArrayList<>(6);
    // Fill from oldest to newest: 5,4,3,2,1,0 days ago
    for (int i = 5; i >= 0; i--) {
      String ds = dateOfDaysAgo(i);
      DailyScore score = findScoreByDate(existing, ds);
      if (score == null) {
        score = createScore(ds);
      }
      result.add(score);
    }
    saveDailyScores(result);
  }

  /**
   * Load complete-play records, ordered old -> new.
   * 读取完播与不完播记录，旧 -> 新 排列。
   */
  private List<Boolean> loadCompleteRecords() {
    String json = SharedPreferencesUtil.getInstance().getString(SP_COMPLETE, "");
    // Missing or unparsable data yields an empty list, so callers can always append.
    if (TextUtils.isEmpty(json)) {
      return new ArrayList<>();
    }

    try {
      Boolean[] arr = JsonHelper.GSON.fromJson(json, Boolean[].class);
      if (arr == null) {
        return new ArrayList<>();
      }
      // Wrapping Arrays.asList gives a list that supports the add and remove used by
      // saveCompletePlayRecord.
      return new ArrayList<>(Arrays.asList(arr));
    } catch (Exception e) {
      AppLogger.e(TAG, "解析完播记录异常：" + e.getMessage());
      return new ArrayList<>();
    }
  }

  /** Returns the local date string (yyyy-MM-dd) for N days ago. 返回N天前的本地日期 */
  private String dateOfDaysAgo(int i) {
    TimeZone tz = TimeZone.getDefault();
    Calendar c = Calendar.getInstance(tz);
    // Adding to DAY_OF_YEAR rolls over month and year boundaries.
    c.add(Calendar.DAY_OF_YEAR, -i);
    return DateUtil.formatDate(c.getTimeInMillis(), "yyyy-MM-dd", tz);
  }

  /** Load daily score records. 读取每日分数记录。 */
  private List<DailyScore> loadDailyScores() {
    String json = SharedPreferencesUtil.getInstance().getString(SP_SCORE, "");
    if (TextUtils.isEmpty(json)) {
      return new ArrayList<>();
    }

    try {
      DailyScore[] arr = JsonHelper.GSON.fromJson(json,
          DailyScore[].class);
      if (arr == null) {
        return new ArrayList<>();
      }
      // Wrapped so getOrCreateScore and removeExpiredScores can add and remove entries.
      return new ArrayList<>(Arrays.asList(arr));
    } catch (Exception e) {
      AppLogger.e(TAG, "解析每日行为得分记录异常：" + e.getMessage());
      return new ArrayList<>();
    }
  }

  // ==================== Algorithm ====================

  /**
   * Step 1: Record user event score and persist.
   * 用户事件计分并保存。
   * The score comes from the configured action list / 分值来自配置的行为列表。
   */
  private synchronized void recordEventScore(int eventType) {
    int adAdd = 0;
    boolean scored = false;
    // Find ad_add by event type / 根据广告事件类型寻找打分
    for (CooldownConfig.ActionScore action : config.actions) {
      // The first matching action wins. The behavior event is reported only for a configured type.
      if (action != null && action.type == eventType) {
        adAdd = action.score;
        scored = true;
        logAdBehavior(eventType, adAdd);
        break;
      }
    }

    // Read or create record for today
    // 计分到“今天”的记录；读取或创建
    String today = DateUtil.formatDate(
        System.currentTimeMillis(),
        "yyyy-MM-dd",
        TimeZone.getDefault());
    List<DailyScore> scores = loadDailyScores();

    // Update today's record
    // 更新今天的积分到记录
    DailyScore todayScore = getOrCreateScore(scores, today);
    // Every event score lands on today's record. An event type with no configured action still
    // creates today's entry, with 0 added.
    todayScore.score += adAdd;
    if (scored) {
      todayScore.scored = true;
    }

    // 截取为5天内有效记录
    removeExpiredScores(scores);

    saveDailyScores(scores);
    AppLogger.d(TAG, "事件类型 = " + eventType +
        ", 本次得分 = " + adAdd +
        ", 当天(" + today + ")累计得分 = " + todayScore.score);
  }

  /**
   * Step 2: Compute exponentially weighted average score over the 5 days before the last record.
   * 计算最近记录之前 5 天的指数加权平均得分，未打分的天不计入。
   * Formula: Σ(score * decay^i) / Σ(decay^i)
   */
  private double computeWeightedAverageScore() {
    if (cachedScore != null) {
      return cachedScore;
    }
    List<DailyScore> scores = loadDailyScores();
    double decay = config.decayRate;
    double sum = 0;            // numerator / 分子
    double weightSum = 0;      // denominator / 分母
    int records = scores.size();
    for (int days = 1; days <= 5; days++) {
      // The newest entry is skipped on purpose. Because days starts at 1, index records-1-days
      // reaches only the five entries before the last one. After initDailyScores or
      // recordEventScore that last entry is today. The same days value is the weight exponent.
      int idx = records - 1 - days;
      if (idx < 0) {
        break;
      }
      DailyScore record = scores.get(idx);
      if (record != null) {
        // A day where no configured action matched keeps scored false. It stays out of both
        // numerator and denominator even though its score is 0.
        if (!record.scored) {
          AppLogger.d(TAG, record.date + " 行为得分 = " + record.score +
              "(没打分，不计入)");
        } else {
          double weight = Math.pow(decay, days);
          sum += record.score * weight;
          weightSum += weight;
          AppLogger.d(TAG, record.date + " 行为得分 = " + record.score +
              ", 当天权重(" + decay + "^" + days + ") = " + weight);
        }
      }
    }
    // Example with decay 0.8: yesterday scored 10 and two days ago scored 5. That gives sum =
    // 10*0.8 + 5*0.64 = 11.2 and weightSum = 1.44, so the average is 7.7778. With no scored day
    // the average is 0.
    double avg = weightSum == 0 ? 0 : sum / weightSum;
    double sum4 = Math.round(sum * 10000) / 10000.0;
    double weightSum4 = Math.round(weightSum * 10000) / 10000.0;
    double avg4 = Math.round(avg * 10000) / 10000.0;
    AppLogger.d(TAG,
        "计算加权平均分的结果：分子 = " + sum4 +
        ", 分母 = " + weightSum4 +
        ", 最后加权平均得分 = " + avg4);
    cachedScore = avg4;
    return avg4;
  }

  /**
   * Step 3: Compute add-time.
   * 计算行为调整时长。
   * Uses the time of the last rule whose score threshold the weighted average reaches,
   * otherwise the time of the first rule.
   * 取加权平均分达到阈值的最后一条规则的时长，否则取第一条规则的时长。
   */
  private int computeAddTime() {
    if (cachedAddTime != null) {
      return cachedAddTime;
    }
    List<CooldownConfig.ScoreTimeRule> cdTimes = config.cdTimes;
    double score = computeWeightedAverageScore();
    // Locate the nearest boundary by walking from tail
    int addTime = cdTimes.get(0).time;
    // The tail-first walk gives the highest matching threshold only when rules are sorted by
    // ascending score. Example: with rules (0,0), (10,30), (20,60), an average of 15 gives 30. An
    // average of -5 matches nothing and falls back to the first rule's time, 0.
    for (int i = cdTimes.size() - 1; i >= 0; i--) {
      CooldownConfig.ScoreTimeRule rule = cdTimes.get(i);
      if (rule != null && score >= rule.score) {
        addTime = rule.time;
        break;
      }
    }
    AppLogger.d(TAG, "加权平均得分 = " + score + ", 对应的行为冷却调整 = " + addTime + "s");
    cachedAddTime = addTime;
    return addTime;
  }



  /**
   * Step 4: Compute base cooldown from active days.
   * 根据活跃天数计算基础冷却时间，无匹配规则时为 0。
   */
  private int computeBaseCooldown() {
    if (cachedBaseTime != null) {
      return cachedBaseTime;
    }
    List<CooldownConfig.InstallDayRule> days = config.installDays;
    int activeDays = getActiveDays();
    int baseTime = 0;
    // Same tail-first rule, so keep the list in ascending day order. No match, including an empty
    // list, leaves 0.
    for (int i = days.size() - 1; i >= 0; i--) {
      CooldownConfig.InstallDayRule rule = days.get(i);
      if (rule != null && activeDays >= rule.day) {
        baseTime = rule.time;
        break;
      }
    }
    AppLogger.d(TAG, "用户活跃天数 = " + activeDays + ", 基础冷却时长 = " + baseTime + "s");
    cachedBaseTime = baseTime;
    return baseTime;
  }

  /**
   * Active days derived from the launcher days.
   * 根据启动天数得到的用户活跃天数。
   */
  private int getActiveDays() {
    if (cachedActiveDays != null) {
      return cachedActiveDays;
    }
    int launchDays = LauncherUtil.getLauncherDays(UserAppHelper.getApplication());
    int activeDays = LaunchDayTracker.getInstance().getLaunchDayCount(launchDays);
    cachedActiveDays = activeDays;
    return activeDays;
  }

  /**
   * Step 5: Personal rate from the recent complete-play records.
   * 根据最近的完播记录计算个性化倍率。
   * Fewer than completePlayCount records -> 1.
   */
  private double computePersonalRate() {
    if (cachedPersonalRate != null) {
      return cachedPersonalRate;
    }
    List<Boolean> records = loadCompleteRecords();

    if (records.size() < config.completePlayCount) {
      AppLogger.d(TAG, "总播放次数小于" + config.completePlayCount + "次，跳过计算完播率，用户个性化倍率使用默认值：1");
      // This early return skips the cache, so records are read again on every call until enough
      // plays exist.
      return 1.0;
    }
    int completePlayCount = 0;
    for (Boolean e : records) {
      if (e) {
        completePlayCount++;
      }
    }
    // Example: count 25 with 22 complete gives a rate of 0.88. With completePlayRate 0.8 the
    // multiplier is diffUserRate. If completePlayCount is 0, an empty list passes the size check,
    // the rate becomes NaN, the comparison fails and the multiplier stays 1.
    double completePlayRate = completePlayCount / (double) records.size();
    // 完播次数与完播率都达标时使用个性化倍率，否则为 1
    // 验证完播次数是否达标
    boolean meetsPlayedTimes = completePlayCount >=
        Math.min(config.completePlayCount,
            20);
    // After saveCompletePlayRecord trims the list to completePlayCount, a count of 20 or less
    // passes this check only when every kept play completed. Above 20, at least 20 must complete.
    boolean meetsCompleteRate = completePlayRate >= config.completePlayRate;
    double personalRate = meetsPlayedTimes && meetsCompleteRate ? config.diffUserRate : 1;
    AppLogger.d(TAG, "完播次数 = " + completePlayCount +
        ", 完播率 = " + completePlayRate +
        ", 个性化倍率 = " + personalRate);
    cachedPersonalRate = personalRate;
    return personalRate;
  }

  /**
   * Compute final interval = max(configured interval, base cooldown + add time) * personalRate.
   * 计算最终的间隔 = max(广告配置的间隔, 基础冷却 + 行为调整) * 个性化倍率。
   */
  private int computeInterstitialInterval() {
    if (cachedCooldownSeconds != null) {
      return cachedCooldownSeconds;
    }

    double personalRate = computePersonalRate();
    int cdSeconds = computeTotalCooldown();
    // 取配置的时长 和 算法计算的时长，两个较大者 * 个性化倍率
    int remoteSeconds =
        AdsManagerHelper.getInstance().getInterstitialInterval();

    // Math.round returns a long, which is narrowed to int. Example: remote 30 s, computed 45 s,
    // rate 1.2 gives round(54.0) = 54.
    int resultSeconds = (int) (Math.round(
        Math.max(remoteSeconds, cdSeconds) * personalRate));
    cachedCooldownSeconds = resultSeconds;
    AppLogger.d(TAG,
        "当前广告配置的插屏间隔秒数：" + remoteSeconds +
        ", 计算得到的插屏间隔秒数：" + cdSeconds +
        ", 个性化倍率：" + personalRate +
        ", 最后结果是 这两个秒数的最大值 * 个性化倍率 = " + resultSeconds);
    return resultSeconds;
  }

  /**
   * Compute total cooldown = base cooldown + add time.
   * 计算总冷却时间 = 基础冷却 + 行为调整。
   */
  private int computeTotalCooldown() {
    int baseCooldown = computeBaseCooldown();
    int add = computeAddTime();
    int total = baseCooldown + add;
    AppLogger.d(TAG,
        "经过分析后并计算得出，基础冷却时间 = " + baseCooldown + ", 行为调整时长 = " + add + ", 二者之和 = " + total + "秒");
    return total;
  }

  private static ExecutorService getExecutor() {
    if (cooldownExecutor == null) {
      synchronized (InterstitialCoolDownManager.class) {
        if (cooldownExecutor == null) {
          cooldownExecutor = WorkManagerHelper.createExecutor(TAG);
        }
      }
    }
    return cooldownExecutor;
  }

  /**
   * Create a new daily score record for a date.
   * 为特定日期创建一个新的每日得分记录
   *
   * @param date  Date string / 日期字符串
   * @return New daily score record / 新的每日得分记录
   */
  private DailyScore createScore(String date) {
    DailyScore s = new DailyScore();
    s.date = date;
    s.score = 0;
    s.scored = false;
    return s;
  }

  /**
   * Find a score record by its date.
   * 通过日期在列表中查找分数记录。
   *
   * @param scores  List of score records / 分数记录列表
   * @param date    Date to find / 要查找的日期
   * @return Score record or null if not found / 如果找到则返回分数记录，否则返回 null
   */
  private DailyScore findScoreByDate(
      List<DailyScore> scores,
      String date) {
    for (DailyScore s : scores) {
      if (s != null && date.equals(s.date)) {
        return s;
      }
    }
    return null;
  }

  /**
   * Remove null records, records without a date and records older than 5 days ago.
   * 删除空记录、没有日期的记录以及早于5天前的记录。
   *
   * @param scores  List of score records / 分数记录列表
   */
  private void removeExpiredScores(List<DailyScore> scores) {
    String droppingDate = dateOfDaysAgo(5);
    for (int i = scores.size() - 1; i >= 0; i--) {
      DailyScore item = scores.get(i);
      // yyyy-MM-dd strings are zero-padded, so string order matches date order. Anything dated
      // before five days ago is dropped, which leaves at most six days.
      if (item == null ||
          item.date == null || item.date.compareTo(droppingDate) < 0) {
        scores.remove(i);
      }
    }
  }

  /**
   * Get or create a score record for a date.
   * 获取或创建某个日期的分数记录。
   *
   * @param scores  List of score records / 分数记录列表
   * @param date    Date to find / 要查找的日期
   * @return Score record (existing or newly created) / 分数记录（现有或新创建）
   */
  private DailyScore getOrCreateScore(
      List<DailyScore> scores,
      String date) {
    DailyScore s = findScoreByDate(scores, date);
    if (s == null) {
      s = createScore(date);
      // A new record is appended at the end. This keeps today last only if the list was already in
      // date order.
      scores.add(s);
    }
    return s;
  }
}
