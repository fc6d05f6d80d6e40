/*
 * Process-wide registry that maps a string key to an ad handler of one of three kinds (reward
 * video, interstitial video, new interstitial), each kind in its own map so the same key can be
 * used by all three without clashing. Callers store a handler with a put method and later fetch it
 * with the matching get and the same key. Putting an existing key replaces the earlier handler,
 * and getting an unknown key returns null.
 */
package ad.handlers;

import com.mbridge.msdk.interstitialvideo.out.MBInterstitialVideoHandler;
import com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler;
import com.mbridge.msdk.out.MBRewardVideoHandler;

import java.util.HashMap;
import java.util.Map;

public final class AdHandlerCache {
  private Map<String, MBRewardVideoHandler> rewardVideoHandlers = new HashMap<>();
  private Map<String, MBInterstitialVideoHandler> interstitialVideoHandlers =
      new HashMap<>();
  private Map<String, MBNewInterstitialHandler> newInterstitialHandlers =
      new HashMap<>();

  /**
   * The instance is built when InstanceHolder is first loaded, which happens on the first call
   * here, so creation needs no explicit locking.
   */
  public static AdHandlerCache getInstance() {
    return InstanceHolder.instance;
  }

  public void putInterstitialVideoHandler(
      String s, MBInterstitialVideoHandler mbInterstitialVideoHandler) {
    if (interstitialVideoHandlers != null) {
      interstitialVideoHandlers.put(s, mbInterstitialVideoHandler);
    }
  }

  public void putNewInterstitialHandler(
      String s, MBNewInterstitialHandler mbNewInterstitialHandler) {
    if (newInterstitialHandlers != null) {
      newInterstitialHandlers.put(s, mbNewInterstitialHandler);
    }
  }

  public MBRewardVideoHandler getRewardVideoHandler(String s) {
    // Because of the containsKey check, a key stored with a null handler returns null, just like a
    // missing key.
    return rewardVideoHandlers != null && rewardVideoHandlers.containsKey(s)
               ? rewardVideoHandlers.get(s)
               : null;
  }

  public MBInterstitialVideoHandler getInterstitialVideoHandler(String s) {
    return interstitialVideoHandlers != null &&
                   interstitialVideoHandlers.containsKey(s)
               ? interstitialVideoHandlers.get(s)
               : null;
  }

  public void putRewardVideoHandler(
      String s, MBRewardVideoHandler mbRewardVideoHandler) {
    if (rewardVideoHandlers != null) {
      rewardVideoHandlers.put(s, mbRewardVideoHandler);
    }
  }

  public MBNewInterstitialHandler getNewInterstitialHandler(String s) {
    return newInterstitialHandlers != null &&
                   newInterstitialHandlers.containsKey(s)
               ? newInterstitialHandlers.get(s)
               : null;
  }

  private AdHandlerCache() {}

  private static final class InstanceHolder {
    private static final AdHandlerCache instance = new AdHandlerCache();
  }
}
