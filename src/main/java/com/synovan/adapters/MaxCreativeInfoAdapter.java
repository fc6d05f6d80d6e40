/*
 * Gates the Max route's creative-reporting calls behind configuration switches and forwards them
 * to CreativeReportHelper only when the matching switch is on.
 */
package com.synovan.adapters;

import androidx.annotation.Nullable;

import com.common.route.ads.maxfetcherutil.MaxFetcherUtilProvider;
import com.jh.utils.ConfigSwitches;

import java.util.HashMap;

public class MaxCreativeInfoAdapter implements MaxFetcherUtilProvider {


    @Override
    public void putExtraCreativeInfo(HashMap<String, Object> hashMap, String str, int platId) {
        // Extra creative info goes into the map only when collection is enabled for this platform
        // id. Otherwise the map is left untouched.
        if (ConfigSwitches.isCollectEnabled(platId)) {
            CreativeReportHelper.putExtraCreativeInfo(hashMap, str, platId);
        }

    }

    @Override
    public void registerMaxAd(@Nullable Object obj) {
        if (ConfigSwitches.isExecuteMaterialFunction() || ConfigSwitches.isFillExecuteMaterialFunction()) {
            CreativeReportHelper.registerMaxAd(obj);
        }
    }

    @Override
    public void runOnCreativeReportThread(Runnable runnable, long delay, int platId) {
        // With collection off, the runnable runs at once on the calling thread and the delay is
        // ignored.
        if (!ConfigSwitches.isCollectEnabled(platId)) {
            runnable.run();
            return;
        }

        CreativeReportHelper.runOnCreativeReportThread(runnable, delay);
    }
}
