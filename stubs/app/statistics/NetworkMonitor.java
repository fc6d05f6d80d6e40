package app.statistics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for the maker's network monitor, part of its statistics module: each request's start,
 * success or failure is kept as an event in {@link StatsReporter}, named "network_" and the stage.
 */
public class NetworkMonitor {
    private static final NetworkMonitor instance = new NetworkMonitor();
    private final List<String> interceptList = new ArrayList<>();

    public static NetworkMonitor getInstance() {
        return instance;
    }

    public boolean isEnabled() {
        return true;
    }

    public List<String> getInterceptList() {
        return interceptList;
    }

    private void record(String stage, String url, String netMac, String func, Object... more) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("url", url);
        params.put("net_mac", netMac);
        params.put("func", func);
        for (int i = 0; i + 1 < more.length; i += 2) {
            params.put((String) more[i], more[i + 1]);
        }
        StatsReporter.reportEvent("network_" + stage, params);
    }

    public void onStart(String url, String netMac, String func) {
        record("start", url, netMac, func);
    }

    public void onFail(String url, String netMac, String err, String func, int time) {
        record("fail", url, netMac, func, "err", err, "time", time);
    }

    public void onTimeoutFail(String url, String netMac, String func, int second) {
        record("timeout", url, netMac, func, "time", second);
    }

    public void onSuccess(String url, String netMac, String func, int second) {
        record("success", url, netMac, func, "time", second);
    }

    public void onCodeFail(String url, String netMac, String err, String func, String code, int second) {
        record("code_fail", url, netMac, func, "err", err, "code", code, "time", second);
    }
}
