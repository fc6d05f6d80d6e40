package statistics;

import com.google.gson.JsonElement;

/**
 * Stand-in for the maker's statistics manager: it keeps the event filter the online config gives
 * it (null when the config has none) and sends nothing.
 */
public class StatisticsManager {
    private static final StatisticsManager instance = new StatisticsManager();
    private volatile JsonElement eventFilter;

    public static StatisticsManager getInstance() {
        return instance;
    }

    public void setEventFilter(JsonElement filter) {
        eventFilter = filter;
    }
}
