/*
 * Resets process-wide state after each test of its subclasses, in two steps. First it waits for,
 * or cancels, background work that could still reach a singleton. Then it nulls each listed
 * class's static self-typed fields and empties the recorded statistics events. Every access goes
 * by class and field name through reflection, so renaming a listed class or field makes the reset
 * throw ClassNotFoundException or NoSuchFieldException.
 */
package testsupport;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import com.android.volley.RequestQueue;
import com.common.common.workmanager.WorkManagerHelper;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.After;

/**
 * Robolectric keeps classes loaded from one test to the next, while each test starts a new
 * Application. After each test this clears the SDK's process-wide singletons (static fields of the
 * class's own type) and the statistics stand-in's events, as a new process starts without them.
 * First it lets the background work that the test's start set going end, or go unseen, so that
 * none of it re-creates a singleton around this test's Application once the next test has begun.
 */
public abstract class AppTestBase {
    /**
     * A listed class is reset only through static fields of exactly its own type that are not
     * final; a static final field would make Field.set throw IllegalAccessException.
     */
    private static final String[] SINGLETONS = {
            "com.common.common.UserAppHelper",
            "com.common.common.utils.ActivityTracker",
            "com.common.common.utils.ChannelUtil",
            "com.common.common.utils.CacheManager",
            "com.common.common.utils.UnionIdUtils",
            "app.callback.GameCallbackHelper",
            "com.common.common.utils.LaunchDayTracker",
            "com.common.common.utils.GamePrefs",
            "com.common.common.utils.DeviceInfoCache",
            "config.online.OnlineConfigManager",
            "ads.interstitial.InterstitialCoolDownManager",
            "com.common.common.helper.AdsManagerHelper",
            "app.statistics.GameStatisticFilter",
    };

    @After
    public void clearProcessState() throws Exception {
        awaitBackgroundWork();
        for (String name : SINGLETONS) {
            Class<?> type = Class.forName(name);
            for (Field field : type.getDeclaredFields()) {
                // The exact-type test leaves static fields of other types, such as caches or
                // flags, as they are.
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        ((Collection<?>) staticField("app.statistics.StatsReporter", "EVENTS")).clear();
    }

    private static void awaitBackgroundWork() throws Exception {
        // The queue is read straight from the field, so when a test never used Volley it is null
        // and cancelAll is skipped.
        RequestQueue volley = (RequestQueue) staticField("com.android.volley.VolleySingleton", "requestQueue");
        if (volley != null) {
            volley.cancelAll(request -> true); // a cancelled request's answer is not delivered
        }
        ExecutorService coolDown = (ExecutorService) staticField("ads.interstitial.InterstitialCoolDownManager", "cooldownExecutor");
        if (coolDown != null) {
            coolDown.submit(() -> { }).get(); // one thread: what was queued before has run
        }
        // The field is checked first because awaitWorkPool goes through getExecutor; the wait only
        // runs when a pool was made.
        if (staticField("com.common.common.workmanager.WorkManagerHelper", "executor") != null) {
            awaitWorkPool();
        }
        Cocos2dxHelper.callbacks(); // runs after what the GL thread had queued
    }

    /** Waits until the SDK's work pool has run what it was given; the SDK starts a new pool when it next asks. */
    protected static void awaitWorkPool() throws InterruptedException {
        ExecutorService pool = WorkManagerHelper.getExecutor();
        // shutdown refuses new tasks but lets queued ones finish; if the pool has not ended after
        // 20 s, the test fails.
        pool.shutdown();
        assertTrue("the SDK's work pool did not finish", pool.awaitTermination(20, TimeUnit.SECONDS));
    }

    private static Object staticField(String className, String name) throws Exception {
        // getDeclaredField finds only fields declared on that class itself, not inherited ones.
        Field field = Class.forName(className).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
