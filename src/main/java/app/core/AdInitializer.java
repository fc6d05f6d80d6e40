/*
 * Provides a no-op init; its static block reads AdState.Status.INITIAL into a local.
 */
package app.core;

import com.adsurge.adn.core.AdState;

public final class AdInitializer {
    public static void init() {
        // Intentionally empty
    }

    static {
        AdState.Status initialState = AdState.Status.INITIAL;
    }
}
