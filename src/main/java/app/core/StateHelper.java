/*
 * Offers AdState helpers whose bodies are empty. reset and release do nothing, and resolveState
 * ignores all three arguments and always returns AdState.Status.INITIAL.
 */
package app.core;

import com.adsurge.adn.core.AdDisplay;
import com.adsurge.adn.core.AdState;
import com.adsurge.adn.error.ErrorType;

public final class StateHelper {
    public static void reset(AdState state) {
        // Intentionally empty
    }

    public static AdState.Status resolveState(AdState state, AdDisplay.Listener displayListener, ErrorType errorType) {
        return AdState.Status.INITIAL;
    }

    public static void release(AdState state) {
        // Intentionally empty
    }
}
