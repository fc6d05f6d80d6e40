/*
 * Keeps a reference to the map passed to setParams, replacing the previous one; volatile makes the
 * newest reference visible to other threads.
 */
package config.online;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the online params the store last applied, for the channel's side of the SDK.
 */
class ChannelManager {
    private static volatile ConcurrentHashMap<String, String> params;

    static void setParams(ConcurrentHashMap<String, String> newParams) {
        params = newParams;
    }
}
