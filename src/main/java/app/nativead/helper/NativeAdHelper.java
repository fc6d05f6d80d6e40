/*
 * Exposes showNativeAd, taking a listener and an ad; its body does nothing.
 */
package app.nativead.helper;

import com.adsurge.adn.ads.AdSurgeAd;
import com.adsurge.adn.ads.nativead.NativeAdListener;

public final class NativeAdHelper {

    public static void showNativeAd(NativeAdListener listener, AdSurgeAd adSurgeAd) {
        // Intentionally empty
    }
}
