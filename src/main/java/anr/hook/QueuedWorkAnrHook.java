/*
 * Uses reflection to replace the static finisher queue inside the platform class
 * android.app.QueuedWork with a proxy built around the original queue. The field's name and type
 * differ by API level. Below SDK 26 the code takes sPendingWorkFinishers as a
 * ConcurrentLinkedQueue; from 26 on it takes sFinishers as a LinkedList. Exceptions from the
 * lookup, the cast or the assignment are caught and printed, so install does not propagate them.
 */
package anr.hook;

import android.os.Build;

import com.common.common.anr.ConcurrentLinkedQueueProxy;
import com.common.common.anr.LinkedListProxy;
import com.common.common.utils.AppLogger;
import com.common.common.utils.ReflectUtils;

import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;

public class QueuedWorkAnrHook {
    public static void install() {
        try {
            AppLogger.log("HookQueuedWorkANR", "hook start");

            ReflectUtils clazz = ReflectUtils.ofClass("android.app.QueuedWork");
            if (Build.VERSION.SDK_INT < 26) {
                ConcurrentLinkedQueue originQueue = (ConcurrentLinkedQueue) clazz.field("sPendingWorkFinishers")
                        .get();

                // The proxy is given the original queue object read just above.
                clazz.set("sPendingWorkFinishers", new ConcurrentLinkedQueueProxy<>(originQueue));
            } else {
                LinkedList originQueue = (LinkedList) clazz
                        .field("sFinishers")
                        .get();

                // Same replacement as the older branch, applied to the field used from SDK 26
                // onward.
                clazz.set("sFinishers", new LinkedListProxy<>(originQueue));
            }
            AppLogger.log("HookQueuedWorkANR", "hook finish");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
