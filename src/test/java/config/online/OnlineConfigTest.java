/*
 * Runs OnlineConfigManager against a local config server that the class starts once and reaches
 * over Volley, waiting for answers by sleeping and idling the main looper in turns. Clearing the
 * manager's private static instance imitates a new process whose preferences remain, so the cached
 * values can be checked after a restart. OnlineConfigStore is also tested on its own: how JSON
 * values become strings and how corrupt cached JSON is dropped. One test stops the server and
 * starts it again, so the shared reference must stay valid for whichever test runs next.
 */
package config.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.VolleySingleton;
import com.common.common.LauncherUtil;
import com.common.common.utils.SharedPreferencesUtil;
import com.google.gson.JsonParser;

import app.statistics.NetworkMonitor;
import app.statistics.StatsReporter;
import configserver.ConfigServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import testsupport.AppTestBase;

/** The online config as the app's start fetches it from the stand-in config server. */
@RunWith(RobolectricTestRunner.class)
public class OnlineConfigTest extends AppTestBase {
    /**
     * One server serves every test; serverDownFailsQuietlyAndCacheStays replaces it, and later
     * tests use the reference it leaves here.
     */
    private static ConfigServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ConfigServer.start(ConfigServer.SAMPLE);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Volley answers on the main looper: idle it until done (or ~5 s). */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The sleep gives Volley's own threads time to work between idles; when the passes run
        // out, the assert below fails the test.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static OnlineConfigManager started() throws InterruptedException {
        OnlineConfigManager manager = OnlineConfigManager.getInstance();
        idleUntil(manager::isReady);
        return manager;
    }

    /** A new process's manager: the one of this test is dropped, its preferences stay. */
    private static OnlineConfigManager restarted() throws Exception {
        // The field is private, so reflection reaches it; renaming it in OnlineConfigManager makes
        // this helper throw NoSuchFieldException.
        Field instance = OnlineConfigManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return OnlineConfigManager.getInstance();
    }

    @Test
    public void startFetchesTheServersConfig() throws Exception {
        OnlineConfigManager manager = started();
        assertEquals("30", manager.getConfig("AdReportRatio"));
        assertEquals("50", LauncherUtil.getOnlineConfigParams("GameBehaviorRatio"));
        // Exactly these six keys are expected, _cur_req_ver among them, so a param added on the
        // server changes this set.
        assertEquals(new HashSet<>(Arrays.asList("AdReportRatio", "GameBehaviorRatio", "UIAndElementRatio",
                "ab_start_level", "nds_event_filter", "_cur_req_ver")), manager.getAllConfigs().keySet());
        assertEquals("1024", manager.getVersion());
        assertEquals("3f2a9c1e", manager.getRequestHash());

        AtomicBoolean heard = new AtomicBoolean();
        manager.addConfigSuccessListener(() -> heard.set(true));
        // requestSync(true) is expected to return true, and the wait below watches the success
        // listener added just before it.
        assertTrue(manager.requestSync(true));
        idleUntil(heard::get);
        assertTrue(VolleySingleton.getRecentRequestInfo().getRequestSuccess());
    }

    @Test
    public void paramsSurviveARestart() throws Exception {
        started();
        OnlineConfigManager restarted = restarted();
        restarted.reloadCache();
        // The new manager has not fetched, so it is not ready, yet its values come from the cache
        // that the first run wrote.
        assertFalse(restarted.isReady());
        assertEquals("10", restarted.getConfig("UIAndElementRatio"));
        assertEquals("3f2a9c1e", restarted.getRequestHash());
    }

    @Test
    public void abValuesWinOverParamsOfTheSameKeyAlsoAfterARestart() throws Exception {
        OnlineConfigManager manager = started(); // the params say "A", the AB config "B"
        assertEquals("B", manager.getConfig("ab_start_level"));
        assertEquals("B", LauncherUtil.getOnlineConfigParams("ab_start_level"));
        assertEquals("B", manager.getAllConfigs().get("ab_start_level"));
        assertEquals("30", manager.getAllConfigs().get("AdReportRatio"));

        OnlineConfigManager restarted = restarted();
        // Even without reloadCache, the new manager gives the AB value, so the override survives
        // in the cache and not only in memory.
        assertEquals("B", restarted.getConfig("ab_start_level"));
        assertEquals("B", restarted.getAllConfigs().get("ab_start_level"));
    }

    @Test
    public void serverDownFailsQuietlyAndCacheStays() throws Exception {
        OnlineConfigManager manager = started();
        // With the server stopped, the fetch fails at connection, which Volley reports as
        // NoConnectionError.
        server.stop();
        List<String> watched = NetworkMonitor.getInstance().getInterceptList();
        // remotecfg is in the monitor's intercept list only for this test; the finally block takes
        // it out again.
        watched.add("remotecfg");
        try {
            manager.fetchConfig();
            idleUntil(() -> StatsReporter.events().stream().anyMatch(e -> e.name.equals("network_fail")));
            StatsReporter.Event fail = StatsReporter.events().stream().filter(e -> e.name.equals("network_fail")).findFirst().get();
            assertEquals("remotecfg", fail.params.get("func"));
            assertTrue(String.valueOf(fail.params.get("err")).contains("NoConnectionError"));
            assertFalse(VolleySingleton.getRecentRequestInfo().getRequestSuccess());
            // The failed fetch keeps the earlier values: AdReportRatio is still 30.
            assertEquals("30", manager.getConfig("AdReportRatio"));
        } finally {
            watched.remove("remotecfg");
            // Starting the server again lets tests that run after this one, in any order, still
            // reach it.
            server = ConfigServer.start(ConfigServer.SAMPLE);
        }
    }

    @Test
    public void ttlShrinksAsTimePasses() throws Exception {
        OnlineConfigManager manager = started();
        long ttl = manager.getTtl();
        // The TTL is positive and at most an hour (3,600,000 ms).
        assertTrue(ttl > 0 && ttl <= 3600000);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        // Moving Robolectric's clock 10 s ahead lowers the TTL by exactly 10,000 ms.
        assertEquals(ttl - 10000, manager.getTtl());
    }

    @Test
    public void storeKeepsPrimitivesAsTextAndObjectsAsJsonAndDropsBadJson() {
        OnlineConfigStore store = new OnlineConfigStore();
        // Numbers and booleans are kept as their JSON text (30 becomes "30", true becomes "true"),
        // strings lose their quotes, and objects and arrays stay compact JSON. An absent key gives
        // "", not null.
        store.applyUncachedRequest(RuntimeEnvironment.getApplication(),
                JsonParser.parseString("{\"n\":30,\"s\":\"x\",\"b\":true,\"o\":{\"a\":[1]},\"l\":[1,2]}").getAsJsonObject(),
                JsonParser.parseString("{\"k\":\"B\"}").getAsJsonObject());
        assertEquals("30", store.getParam("n"));
        assertEquals("x", store.getParam("s"));
        assertEquals("true", store.getParam("b"));
        assertEquals("{\"a\":[1]}", store.getParam("o"));
        assertEquals("[1,2]", store.getParam("l"));
        assertEquals("", store.getParam("missing"));
        assertEquals("B", store.getAbValues().get("k"));

        SharedPreferencesUtil prefs = SharedPreferencesUtil.getInstance();
        // These lines write the cache the way the store reads it: encoded JSON under tag
        // onlineSp2, params under onlineJson2 and AB values under onlineJsonAb. Here the params
        // are cut off and the AB value is an array where an object is read.
        prefs.setStringWithTag("onlineSp2", "onlineJson2", OnlineConfigUtil.encode("{\"n\":"));
        prefs.setStringWithTag("onlineSp2", "onlineJsonAb", OnlineConfigUtil.encode("[\"k\"]"));
        OnlineConfigStore restarted = new OnlineConfigStore();
        // Bad cached params give an empty map, but bad AB values give null, so callers of
        // getAbValues must expect null.
        assertTrue(restarted.getAllParams().isEmpty());
        assertEquals("", restarted.getParam("n"));
        assertNull(restarted.getAbValues());
    }
}
