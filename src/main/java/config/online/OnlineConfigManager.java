/*
 * Facade over the online config subsystem. It is a lazily created singleton that builds a store, a
 * listener registry and a syncer, then forwards each public call to one of them. Reads and
 * TTL/version queries go to the store, while fetch, reload and sync requests go to the syncer.
 * Listener add, remove and notify calls go to the registry. getConfig also reports each requested
 * key to the syncer, a side effect that getAllConfigs does not have.
 */
package config.online;

import com.common.common.UserAppHelper;
import com.common.common.utils.AppLogger;
import listener.ConfigSuccessListener;

import java.util.HashMap;

public class OnlineConfigManager {
  private static volatile OnlineConfigManager instance;
  private final OnlineConfigStore store;
  private final ConfigListenerRegistry listeners;
  private final OnlineConfigSyncer syncer;

  /**
   * Order matters: the store reads the saved request hash before the syncer is constructed around
   * that store.
   */
  private OnlineConfigManager() {
    this.store = new OnlineConfigStore();
    this.listeners = new ConfigListenerRegistry();
    this.store.loadRequestHash();
    this.syncer =
        new OnlineConfigSyncer(UserAppHelper.getApplication(), this.store,
                               this.listeners);
  }

  public static OnlineConfigManager getInstance() {
    // Double-checked locking; the volatile field makes the fully built instance visible to threads
    // that never enter the synchronized block.
    if (instance == null) {
      synchronized (OnlineConfigManager.class) {
        if (instance == null) {
          instance = new OnlineConfigManager();
        }
      }
    }

    return instance;
  }

  public HashMap<String, String> getAllConfigs() {
    HashMap<String, String> allParams = this.store.getAllParams();
    if (AppLogger.isDebugEnabled()) {
      OnlineConfigUtil.log("Get merged all online config params = " +
                           allParams.toString().replace("\n", ""));
    }

    return allParams;
  }

  public String getConfig(String key) {
    String param = this.store.getParam(key);
    this.syncer.reportKey(key);
    if (AppLogger.isDebugEnabled()) {
      OnlineConfigUtil.log("" + key + ", value:" + param);
    }

    return param;
  }

  public void fetchConfig() { this.syncer.fetchConfig(); }

  public void reloadCache() { this.syncer.reloadCache(); }

  public void addConfigSuccessListener(ConfigSuccessListener listener) {
    this.listeners.addConfigSuccessListener(listener);
  }

  public boolean isReady() { return this.store.isReady(); }

  public void removeConfigSuccessListener(ConfigSuccessListener listener) {
    this.listeners.removeConfigSuccessListener(listener);
  }

  public String getVersion() { return this.store.getVersion(); }

  public boolean requestSync(boolean force) {
    return this.syncer.requestSync(force);
  }

  public long getTtl() { return this.store.getRemainingTtl(); }

  public void notifyListeners() { this.listeners.notifyListeners(); }

  public String getRequestHash() { return this.store.getRequestHash(); }
}
