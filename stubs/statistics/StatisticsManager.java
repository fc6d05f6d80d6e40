package statistics;

import app.statistics.StatsReporter;

import com.google.gson.JsonElement;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Stand-in for the maker's statistics manager: it keeps the event filter the online config gives
 * it (null when the config has none) and sends nothing; the events it is given are kept in
 * {@link StatsReporter}.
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

    public void reportEvent(String name, JSONObject payload) {
        HashMap<String, Object> params = new HashMap<>();
        for (Iterator<String> keys = payload.keys(); keys.hasNext(); ) {
            String key = keys.next();
            params.put(key, payload.opt(key));
        }
        StatsReporter.reportEvent(name, params);
    }
}
