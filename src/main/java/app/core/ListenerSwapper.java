/*
 * Detaches listeners when one AdController replaces another. Nothing happens for the same
 * instance, the replacement gets a null display listener, and the previous controller is bound to
 * null.
 */
package app.core;

import com.adsurge.adn.core.AdController;
import com.adsurge.adn.core.AdDisplay;

public final class ListenerSwapper {
    public static void swapListeners(AdController previous, AdController replacement) {
        if (previous == replacement) {
            return;
        }
        if (replacement != null) {
            replacement.setDisplayListener((AdDisplay.Listener) null);
        }
        if (previous != null) {
            previous.bind(null);
        }
    }
}
