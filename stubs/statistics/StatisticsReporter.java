package statistics;

import app.statistics.StatsReporter;

import java.util.HashMap;

/**
 * Stand-in for the maker's statistics reporter: told that the device ids changed, it keeps the
 * event "ids_updated" in {@link StatsReporter}.
 */
public class StatisticsReporter {
    public static void onIdsUpdated() {
        StatsReporter.reportEvent("ids_updated", new HashMap<>());
    }
}
