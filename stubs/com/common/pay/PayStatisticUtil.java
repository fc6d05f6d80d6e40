package com.common.pay;

import app.statistics.StatsReporter;

import java.util.HashMap;

/**
 * Stand-in for the maker's pay statistics, part of its statistics module: each pay performance
 * event is kept as "pay_performance" in {@link StatsReporter}.
 */
public class PayStatisticUtil {
    public static void payPerformanceEvent(HashMap<String, Object> data) {
        StatsReporter.reportEvent("pay_performance", data);
    }
}
