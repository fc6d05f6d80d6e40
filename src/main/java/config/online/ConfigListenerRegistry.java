/*
 * Registers config listeners, skipping nulls and repeats, and calls each one's onConfigSuccess in
 * registration order on the notifying thread.
 */
package config.online;

import listener.ConfigSuccessListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The listeners that hear the online config was applied.
 */
class ConfigListenerRegistry {
    /**
     * Copy-on-write, so a listener may add or remove listeners during notifyListeners without
     * breaking the loop, which runs over a snapshot.
     */
    private final List<ConfigSuccessListener> listeners = new CopyOnWriteArrayList<>();

    void addConfigSuccessListener(ConfigSuccessListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    void removeConfigSuccessListener(ConfigSuccessListener listener) {
        listeners.remove(listener);
    }

    void notifyListeners() {
        for (ConfigSuccessListener listener : listeners) {
            listener.onConfigSuccess();
        }
    }
}
