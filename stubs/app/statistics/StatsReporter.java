package app.statistics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the maker's statistics module, which sends events to its back end. It sends
 * nothing: it keeps the events it is given (name and params) in order, so a try can read them.
 */
public class StatsReporter {
    private static final List<Event> EVENTS = Collections.synchronizedList(new ArrayList<>());
    private static boolean logEnabled;

    public static class Event {
        public final String name;
        public final Map<String, Object> params;

        Event(String name, Map<String, Object> params) {
            this.name = name;
            this.params = params == null ? new HashMap<>() : new HashMap<>(params);
        }
    }

    public static List<Event> events() {
        synchronized (EVENTS) {
            return new ArrayList<>(EVENTS);
        }
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void reportEvent(String name, Map<String, Object> params) {
        EVENTS.add(new Event(name, params));
    }

    public static void reportEvent(String name, HashMap<String, Object> params, int type) {
        reportEvent(name, params);
    }

    /** Whether any of the given values has the flag's bits set. */
    public static boolean hasFlag(int flag, int... values) {
        for (int value : values) {
            if ((value & flag) == flag) {
                return true;
            }
        }
        return false;
    }
}
