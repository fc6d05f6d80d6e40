/*
 * Holds online config parameters plus an overlay of AB-test values, saving both as encoded JSON
 * strings in SharedPreferences and keeping parsed maps in memory. Server data arrives through
 * applyUncachedRequest or applyCachedRequest; both stamp the JSON with the current version tag,
 * save it and rebuild the maps through applyConfig. getParam and getAllParams load the saved JSON
 * on first use when no map exists yet, and AB values take precedence over plain params. A version
 * string, a TTL with its start time and a request hash are also persisted, each cached in a field
 * after first read.
 */
package config.online;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.common.common.UserAppHelper;
import com.common.common.utils.SharedPreferencesUtil;
import com.common.common.utils.VersionManager;
import statistics.StatisticsManager;
import codec.ConfigKeyProvider;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class OnlineConfigStore {
  private static final String ttlKey = ConfigKeyProvider.decode(new byte[] {},
                                                                new byte[] {});
  private static final String startTimeKey = ConfigKeyProvider.decode(new byte[] {},
                                                                      new byte[] {});
  private static final String versionKey = ConfigKeyProvider.decode(new byte[] {},
                                                                    new byte[] {});
  /**
   * Boxed so that null means not read from preferences yet, which is distinct from a stored 0.
   */
  private Long startTime;
  private Long ttl;
  private String version;
  private List<String> abKeys = new ArrayList<>(4);
  /**
   * Stays null until an AB JSON object parses, so removeAbKey, putRetryCount and getRetryCount
   * require an AB config to have been applied first.
   */
  private ConcurrentHashMap<String, String> abValues;
  /**
   * volatile so a markReady on one thread is seen by isReady on another.
   */
  private volatile boolean ready = false;
  private String requestHash;
  private ConcurrentHashMap<String, String> params;

  // Parses the config JSON into params, then applies the AB config.
  private void applyConfig(String json, String abJson) {
    if (this.params == null) {
      this.params = new ConcurrentHashMap<>();
    }

    // Empty or "{}" input leaves the current params as they are, but the AB config below is still
    // reapplied.
    if (!TextUtils.isEmpty(json) && !"{}".equals(json)) {
      try {
        JsonParser parser = new JsonParser();
        JsonObject jsonObject = (JsonObject)parser.parse(json);
        ConcurrentHashMap<String, String> parsed = new ConcurrentHashMap<>();
        Iterator<String> iterator = jsonObject.keySet().iterator();

        while(iterator.hasNext()) {
          String key = iterator.next();
          JsonElement element = jsonObject.get(key);
          String value = "";
          // Primitives keep their raw text (JSON "5" is stored as 5, without quotes); objects and
          // arrays are stored as JSON text; a JSON null is not a primitive and so becomes the text
          // null.
          if (element != null && element.isJsonPrimitive()) {
            value = element.getAsString();
          } else if (element != null) {
            value = element.toString();
          }

          if (value != null && key != null) {
            parsed.put(key, value);
          }
        }
        // The whole map is swapped at once, so concurrent readers see either the old or the new
        // params, never a half-filled map.
        this.params = parsed;

        StatisticsManager.getInstance().setEventFilter(jsonObject.get("nds_event_filter"));
      } catch (Exception e) {
        // On a parse or cast failure the previous params are emptied rather than kept.
        this.params.clear();
      }
    }

    this.applyAbConfig(abJson);
    ChannelManager.setParams(this.params);
  }

  private static String loadFromPrefs(String key) {
    String stored = SharedPreferencesUtil.getInstance().getStringWithTag(
        "onlineSp2", key, "");
    return OnlineConfigUtil.decode(stored);
  }

  private void saveToPrefs(String key, String value) {
    String encoded = OnlineConfigUtil.encode(value);
    SharedPreferencesUtil.getInstance().setStringWithTag("onlineSp2", key, encoded);
  }

  private void applyAbConfig(String abJson) {
    try {
      if (!TextUtils.isEmpty(abJson)) {
        JsonObject jsonObject =
            (new JsonParser()).parse(abJson).getAsJsonObject();
        if (jsonObject != null) {
          ConcurrentHashMap<String, String> values = new ConcurrentHashMap<>(4);
          // Cleared only once a JSON object has parsed; malformed input instead reaches the
          // clearing at the end of this method.
          this.abKeys.clear();

          for (String key : jsonObject.keySet()) {
            this.abKeys.add(key);
            // getAsString throws for an object value, which sends the whole AB config to the catch
            // block and so clears it.
            values.put(key, jsonObject.get(key).getAsString());
          }
          this.abValues = values;

          OnlineConfigUtil.log(this.abValues.toString());
          return;
        }
      }
    } catch (Exception e) {
      OnlineConfigUtil.log("解析AB配置出现异常");
    }

    // Reached on empty input or any parse error: both AB structures are emptied so stale AB values
    // stop overriding params.
    if (this.abValues != null) {
      this.abValues.clear();
    }

    if (this.abKeys != null) {
      this.abKeys.clear();
    }
  }

  private long getStartTime() {
    if (this.startTime == null) {
      this.startTime = SharedPreferencesUtil.getInstance().getLong(
          UserAppHelper.getApplication(),
          startTimeKey, 0L);
    }

    return this.startTime;
  }

  public List<String> getAbKeys() { return this.abKeys; }

  public Map<String, String> getAbValues() { return this.abValues; }

  /**
   * Drops the key and its retry counter; with persist true, the remaining AB values, other keys'
   * retry counters included, are written back as the saved AB JSON.
   */
  public void removeAbKey(String key, boolean persist) {
    this.abValues.remove(key);
    this.abKeys.remove(key);
    this.abValues.remove(key + "_RETRY_COUNT");
    if (persist) {
      this.saveToPrefs(
          "onlineJsonAb",
          (new Gson()).toJsonTree(this.abValues)
              .getAsJsonObject()
              .toString());
    }
  }

  public void clear() {
    // Sets memory and storage to 0, which getRemainingTtl treats as having no TTL.
    this.startTime = this.ttl = 0L;
    SharedPreferencesUtil.getInstance().setLong(
        UserAppHelper.getApplication(),
        ttlKey, 0L);
    SharedPreferencesUtil.getInstance().setLong(
        UserAppHelper.getApplication(),
        startTimeKey, 0L);
  }

  public void saveAbJson(JsonObject abJson) {
    if (abJson != null) {
      OnlineConfigUtil.log("" + abJson);
      this.saveToPrefs("onlineJsonAb", abJson.toString());
    } else {
      this.saveToPrefs("onlineJsonAb", "");
    }
  }

  public void markReady() {
    this.ready = true;
    OnlineConfigUtil.log("通知在线参数已经拿到, 结果:true");
  }

  public boolean isReady() { return this.ready; }

  public String getRequestHash() { return this.requestHash; }

  /**
   * Reuses the previously saved config JSON and only restamps its version tag, while the given AB
   * object replaces the saved AB JSON. If the saved text does not parse to a JSON object, the
   * exception is logged and nothing is saved or applied.
   */
  public void applyCachedRequest(Context context, JsonObject abJson) {
    String value = loadFromPrefs("onlineJson2");

    try {
      JsonParser parser = new JsonParser();
      JsonObject jsonObject = (JsonObject)parser.parse(value);
      jsonObject.addProperty(
          "_cur_req_ver",
          VersionManager.getInstance().getVersionTag(context));
      String json = jsonObject.toString();
      this.saveAbJson(abJson);
      this.saveToPrefs("onlineJson2", json);
      // A null AB object becomes an empty string, which applyAbConfig treats as clearing the AB
      // values.
      this.applyConfig(json, abJson == null ? "" : abJson.toString());
      OnlineConfigUtil.log("请求缓存生效中，缓存参数配置 = " + json);
    } catch (Exception e) {
      OnlineConfigUtil.log("请求缓存生效中，本地配置合并版本号失败, exception:" +
                           e.getMessage());
    }
  }

  public void setVersion(JsonElement element) {
    if (element != null) {
      String s = element.getAsString();
      if (s != null) {
        this.version = s;
        SharedPreferencesUtil.getInstance().setString(
            UserAppHelper.getApplication(),
            versionKey,
            this.version);
      }
    }
  }

  public void setTtl(JsonElement element) {
    if (element != null) {
      // The start comes from elapsedRealtime, time since boot, so the elapsed time is unaffected
      // by wall-clock changes.
      this.ttl = element.getAsLong();
      this.startTime = SystemClock.elapsedRealtime();
      SharedPreferencesUtil.getInstance().setLong(
          UserAppHelper.getApplication(),
          ttlKey, this.ttl);
      SharedPreferencesUtil.getInstance().setLong(
          UserAppHelper.getApplication(),
          startTimeKey,
          this.startTime);
    }
  }

  public void loadRequestHash() {
    String hash =
        SharedPreferencesUtil.getInstance().getStringWithTag(
            "onlineSp2", "REQUEST_HASH_KEY", "");
    if (!TextUtils.isEmpty(hash)) {
      this.requestHash = hash;
      OnlineConfigUtil.log("getCachedRequestHash hashValue:" + hash);
    }
  }

  /**
   * Unlike applyCachedRequest, this saves the configJson passed in. That object must be non-null
   * and gains the version tag in place.
   */
  public void applyUncachedRequest(Context context, JsonObject configJson,
                                   JsonObject abJson) {
    configJson.addProperty(
        "_cur_req_ver",
        VersionManager.getInstance().getVersionTag(context));
    String json = configJson.toString();
    this.saveAbJson(abJson);
    this.saveToPrefs("onlineJson2", json);
    this.applyConfig(json, abJson == null ? "" : abJson.toString());
    OnlineConfigUtil.log("请求缓存不生效，保存下发的参数配置");
  }

  // Stored value less the time elapsed since it was saved.
  public long getRemainingTtl() {
    long ttl = this.getTtl();
    if (ttl == 0L) {
      return 0L;
    } else {
      long now = SystemClock.elapsedRealtime();
      long startTime = this.getStartTime();
      // A zero start, or one later than now because elapsedRealtime restarts at boot, cannot be
      // used, so TTL and start are reset. Example: ttl 60000, start 1000, now 21000 gives 60000 -
      // 20000 = 40000; the result turns negative once the TTL has run out.
      if (startTime != 0L && startTime <= now) {
        return ttl - (now - startTime);
      } else {
        this.clear();
        return 0L;
      }
    }
  }

  public void putRetryCount(String key, String count) {
    String retryKey = key + "_RETRY_COUNT";
    this.abValues.put(retryKey, count);
  }

  public String getParam(String key) {
    String value = "";
    try {
      // Lazy load from preferences when no config has been applied in this process yet.
      if (this.params == null) {
        String configJson = loadFromPrefs("onlineJson2");
        String abJson = loadFromPrefs("onlineJsonAb");
        this.applyConfig(configJson, abJson);
      }

      // AB values win: if both maps hold a key, the AB value is returned. A key in neither map, or
      // any exception, yields the empty string.
      if (this.abValues != null && this.abValues.containsKey(key)) {
        value = this.abValues.get(key);
      } else if (this.params.containsKey(key)) {
        value = this.params.get(key);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return value;
  }

  public long getTtl() {
    if (this.ttl == null) {
      // A missing preference reads as 0, which means no TTL.
      this.ttl = SharedPreferencesUtil.getInstance().getLong(UserAppHelper.getApplication(), ttlKey, 0L);
    }

    return this.ttl;
  }

  public HashMap<String, String> getAllParams() {
    if (this.params == null) {
      String configJson = loadFromPrefs("onlineJson2");
      String abJson = loadFromPrefs("onlineJsonAb");
      this.applyConfig(configJson, abJson);
    }

    // Params are copied and AB values laid over them, so AB entries (retry counters included)
    // replace params of the same key; edits to the returned map do not reach the store.
    HashMap<String, String> all = new HashMap<>(this.params);
    if (this.abValues != null) {
      all.putAll(this.abValues);
    }
    return all;
  }

  public void saveRequestHash(String hashValue) {
    this.requestHash = hashValue;
    SharedPreferencesUtil.getInstance().setStringWithTag("onlineSp2",
                                                         "REQUEST_HASH_KEY",
                                                         hashValue);
  }

  public int getRetryCount(String key) {
    String retryKey = key + "_RETRY_COUNT";
    String value = this.abValues.get(retryKey);
    // A missing counter reads as 0; a non-numeric stored value throws NumberFormatException.
    return value != null ? Integer.parseInt(value) : 0;
  }

  public String getVersion() {
    if (this.version == null) {
      this.version = SharedPreferencesUtil.getInstance().getString(UserAppHelper.getApplication(),
                                                                   versionKey, "");
    }

    // An empty saved version is reported as null.
    return TextUtils.isEmpty(this.version) ? null : this.version;
  }
}
