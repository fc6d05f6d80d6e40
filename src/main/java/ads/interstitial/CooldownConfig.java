/*
 * Plain data classes that Gson fills from JSON. Each field reads the key named in its
 * SerializedName annotation, so installDays, cdTimes and actions read "installDay", "cdTime" and
 * "action".
 */
package ads.interstitial;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CooldownConfig {
  /**
   * 完播率
   */
  @SerializedName("completePlayRate")
  public double completePlayRate;

  /**
   * 统计完播率的最近播放次数
   */
  @SerializedName("completePlayCount")
  public int completePlayCount;

  /**
   * 每日得分衰减系数
   */
  @SerializedName("decayRate")
  public double decayRate;

  /**
   * 活跃天数 -> 基础冷却规则
   */
  @SerializedName("installDay")
  public List<InstallDayRule> installDays;

  /**
   * 等级限制
   */
  @SerializedName("levelLimit")
  public int levelLimit;

  /**
   * 个性化倍率
   */
  @SerializedName("diffUserRate")
  public double diffUserRate;

  /**
   * 平均分 -> 冷却调整规则
   */
  @SerializedName("cdTime")
  public List<ScoreTimeRule> cdTimes;

  /**
   * 行为类型 -> 得分规则
   */
  @SerializedName("action")
  public List<ActionScore> actions;

  /**
   * When an event is scored, the first entry whose type matches supplies its score.
   */
  public static class ActionScore {
    /**
     * 行为类型
     */
    @SerializedName("type")
    public int type;

    /**
     * 行为分值
     */
    @SerializedName("score")
    public int score;

    public ActionScore() {
    }

    public ActionScore(int type, int score) {
      this.type = type;
      this.score = score;
    }
  }

  /**
   * Rules are scanned from the last entry backward, and the first one whose day is reached wins,
   * so ascending order gives the highest threshold met.
   */
  public static class InstallDayRule {
    /**
     * 活跃天数
     */
    @SerializedName("day")
    public int day;

    /**
     * 基础冷却时长（秒）
     */
    @SerializedName("time")
    public int time;

    public InstallDayRule() {
    }

    public InstallDayRule(int day, int time) {
      this.day = day;
      this.time = time;
    }
  }

  /**
   * With thresholds 0, 10 and 20 and a score of 12, the 10 rule's time applies; below every
   * threshold the first rule's time is used.
   */
  public static class ScoreTimeRule {
    /**
     * 加权平均分阈值
     */
    @SerializedName("score")
    public int score;

    /**
     * 冷却调整时长（秒）
     */
    @SerializedName("time")
    public int time;

    public ScoreTimeRule() {
    }

    public ScoreTimeRule(int score, int time) {
      this.score = score;
      this.time = time;
    }
  }

}
