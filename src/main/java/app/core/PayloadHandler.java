/*
 * Declares processPayload, taking a policy, payload bytes and a callback; its body does nothing.
 */
package app.core;

import com.adsurge.adn.core.PayloadPolicy;
import com.adsurge.adn.payload.PayloadCallback;

public final class PayloadHandler {
    public static void processPayload(PayloadPolicy policy, byte[] payload, PayloadCallback callback) {
        // Intentionally empty
    }
}
