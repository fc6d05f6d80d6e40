/*
 * Static helper with impression and click entry points, each taking an AdData; the final class
 * keeps no state.
 */
package ads.tracking;

import com.adsurge.adn.model.AdData;

public final class AdTrackingHelper {

    public static void trackImpression(AdData data) {
    }

    public static void trackClick(AdData data) {
    }
}
