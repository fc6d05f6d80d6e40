/*
 * Runs InterstitialCoolDownManager and GameStatisticFilter against a local ConfigServer that
 * serves CONFIG from a temporary file shared by the whole class. Before each test the manager's
 * static cached fields are cleared, and started waits for the manager's executor and the online
 * config. Tests then check the interval on AdsManagerHelper, the daily scores kept in preferences
 * and the events StatsReporter recorded. A test that rewrites the file puts the switched-on config
 * back in finally, because later tests read the same file.
 */
package ads.interstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.common.common.helper.AdsManagerHelper;
import com.common.common.utils.DateUtil;
import com.common.common.utils.SharedPreferencesUtil;

import app.statistics.GameStatisticFilter;
import app.statistics.StatsReporter;
import config.online.OnlineConfigManager;
import configserver.ConfigServer;
import json.JsonHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import testsupport.AppTestBase;

/** The interstitial cool-down and the game statistics filter, with their settings from the online config. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialCoolDownTest extends AppTestBase {
    /**
     * The single %s is the diffuser switch, filled with true or false by String.format. The action
     * list maps behaviour types to scores, for example type 5 to 1 and type 8 to 5. cdTime adds 5,
     * 20 or 60 once the score reaches 0, 7 or 9. protect_time 1 is the protection that the return
     * test outlasts with a 1.1 s sleep.
     */
    private static final String CONFIG = "{\"hash\":\"c1\",\"ttl\":3600000,\"params\":{"
            + "\"ad_insert_diffuser_switch\":%s,\"ad_insert_diffuser_protect_time\":1,"
            + "\"ad_insert_diffuser_config\":{\"decayRate\":0.5,\"completePlayCount\":2,\"completePlayRate\":0.5,"
            + "\"diffUserRate\":1.5,\"installDay\":[{\"day\":1,\"time\":10},{\"day\":3,\"time\":40}],"
            + "\"cdTime\":[{\"score\":0,\"time\":5},{\"score\":7,\"time\":20},{\"score\":9,\"time\":60}],"
            + "\"action\":[{\"type\":3,\"score\":2},{\"type\":4,\"score\":3},{\"type\":5,\"score\":1},"
            + "{\"type\":6,\"score\":4},{\"type\":8,\"score\":5}]},"
            + "\"UIAndElementRatio\":10,\"AdReportRatio\":30,\"last_event_filter\":\"tip_show, hint_show\"}}";
    /**
     * Static because the server starts once for the class in startServer and stops in stopServer.
     */
    private static Path file;
    private static ConfigServer server;
    private final SharedPreferencesUtil prefs = SharedPreferencesUtil.getInstance();

    @BeforeClass
    public static void startServer() throws Exception {
        file = Files.createTempFile("cooldown", ".json");
        // The class-wide default is the switched-on config.
        Files.writeString(file, String.format(CONFIG, true));
        server = ConfigServer.start(file.toString());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
        Files.delete(file);
    }

    /** The manager keeps its results in static fields for the process: a new process has none. */
    @Before
    public void newProcess() throws Exception {
        for (Field field : InterstitialCoolDownManager.class.getDeclaredFields()) {
            // Only static fields whose names start with cached are reset, so the executor and the
            // other statics keep their values. Setting null also requires each such field to be a
            // reference type, because Field.set rejects null for a primitive.
            if (Modifier.isStatic(field.getModifiers()) && field.getName().startsWith("cached")) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
    }

    private static void drain() throws Exception {
        Field executor = InterstitialCoolDownManager.class.getDeclaredField("cooldownExecutor");
        executor.setAccessible(true);
        ((ExecutorService) executor.get(null)).submit(() -> { }).get();
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Runs at most 200 rounds of a 25 ms sleep plus a main-looper idle, about five seconds, so
        // callbacks posted to the main thread get to run. The final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits for the start's cold-start record (made before the config arrived) and then the config. */
    private static InterstitialCoolDownManager started() throws Exception {
        drain();
        idleUntil(OnlineConfigManager.getInstance()::isReady);
        return InterstitialCoolDownManager.getInstance();
    }

    /**
     * Formats the date ago days before now in the default zone, for example day(0) for today and
     * day(3) for three days back, in the yyyy-MM-dd form the stored daily scores use.
     */
    private static String day(int ago) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -ago);
        return DateUtil.formatDate(c.getTimeInMillis(), "yyyy-MM-dd", TimeZone.getDefault());
    }

    private int todayScore() {
        DailyScore[] days = JsonHelper.GSON.fromJson(prefs.getString("SP_INTERSTITIAL_DAILY_SCORE", ""), DailyScore[].class);
        // An empty preference makes Gson return null, which gives -1; if entries exist but none is
        // dated today, get throws instead.
        return days == null ? -1 : Arrays.stream(days).filter(d -> d.date.equals(day(0))).findFirst().get().score;
    }

    private static List<Object> behaviourTypes() {
        // Lists the action_type of every ad_behavior_record event, in the order the events were
        // recorded.
        return StatsReporter.events().stream().filter(e -> e.name.equals("ad_behavior_record"))
                .map(e -> e.params.get("action_type")).collect(Collectors.toList());
    }

    @Test
    public void coldStartForegroundReturnAndAdEventsScoreTheDay() throws Exception {
        InterstitialCoolDownManager manager = started();
        assertEquals(-1, todayScore()); // the first start's switch was read before the config came
        AdsManagerHelper.getInstance().setAdsIntInterval(12);
        // The online config becomes current, but the launch-day count reads hidden keys, all "",
        // and "" holds the last launch time, a long: the interval is left as it was.
        assertThrows(ClassCastException.class, manager::refreshConfig);
        assertEquals(12, AdsManagerHelper.getInstance().getInterstitialInterval());
        manager.recordColdStart(); // the next start, as UserApp.onCreate does
        ActivityController<Activity> act = Robolectric.buildActivity(Activity.class).setup();
        act.pause().stop();
        act.start().resume();
        manager.onAdEvent("video_play");
        manager.onAdEvent("video_play"); // the first play never finished
        manager.onAdEvent("insert_close");
        drain();
        // Traced through CONFIG's scores for the types listed at the end: type 5 gives 1, type 4
        // gives 3, type 6 gives 4 and type 3 gives 2, which sums to 10, and the second video_play
        // adds nothing.
        assertEquals(1 + 3 + 4 + 2, todayScore());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60)); // still in the app a minute on
        // The minute adds type 8, worth 5 in CONFIG, so 10 becomes 15.
        assertEquals(15, todayScore());
        assertEquals(List.of(5, 4, 6, 3, 8), behaviourTypes());
    }

    @Test
    public void intervalFollowsActiveDaysDecayedScoresAndCompletePlays() throws Exception {
        InterstitialCoolDownManager manager = started();
        AdsManagerHelper ads = AdsManagerHelper.getInstance();
        ads.setAdsIntInterval(12);
        prefs.setInt("", 2); // an int under the launch-day count's hidden key "": two active days
        // Only yesterday's 10 and the 2 from two days back enter the traced score; today's 50 and
        // the 100 marked scored false do not.
        prefs.setString("SP_INTERSTITIAL_DAILY_SCORE", JsonHelper.GSON.toJson(new Object[] {
                Map.of("date", day(3), "score", 100, "scored", false), Map.of("date", day(2), "score", 2, "scored", true),
                Map.of("date", day(1), "score", 10, "scored", true), Map.of("date", day(0), "score", 50, "scored", true)}));
        // Two true records match CONFIG's completePlayCount of 2, and the reported personal_rate
        // of 1.5 is CONFIG's diffUserRate.
        prefs.setString("SP_INTERSTITIAL_COMPLETE_PLAY_RECORDS", "[true,true]");
        manager.refreshConfig();
        // base 10 (day 1 rule) + add 20 (score (10*.5 + 2*.25) / .75 = 7.33 reaches 7), times 1.5 for the complete plays
        assertEquals(45, ads.getInterstitialInterval());
        // Only the first ad_cooldown event is read, and its params must equal the map exactly, so
        // an extra or missing key fails; score 7.3333 is the traced 7.33 to four places.
        Map<String, Object> report = StatsReporter.events().stream().filter(e -> e.name.equals("ad_cooldown")).findFirst().get().params;
        assertEquals(Map.of("cooldown_seconds", 45, "base_time", 10, "add_time", 20, "personal_rate", 1.5,
                "score", 7.3333, "active_days", 2, "action", "apply"), report);
    }

    @Test
    public void interstitialWaitsOutTheProtectionTimeAfterAReturn() throws Exception {
        InterstitialCoolDownManager manager = started();
        ActivityController<Activity> act = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(manager.shouldShowInterstitial()); // no return yet
        // Going to the background already blocks the interstitial, before any return.
        act.pause().stop();
        assertFalse(manager.shouldShowInterstitial());
        act.start().resume();
        assertFalse(manager.shouldShowInterstitial());
        // A real 1.1 s sleep, just past CONFIG's protect_time of 1, ends the protection.
        Thread.sleep(1100);
        assertTrue(manager.shouldShowInterstitial());
    }

    @Test
    public void switchOffLeavesIntervalAndScoresAlone() throws Exception {
        InterstitialCoolDownManager manager = started();
        try {
            // The off config also carries hash c2 in place of c1 before the forced sync.
            Files.writeString(file, String.format(CONFIG, false).replace("c1", "c2"));
            OnlineConfigManager.getInstance().requestSync(true);
            // Idles the main looper until the synced config has turned AdsSwitchConfig off.
            idleUntil(() -> !AdsSwitchConfig.isEnabled());
        } finally {
            // The file is restored before the assertions, since AdsSwitchConfig already reads off
            // and later tests need the switched-on file.
            Files.writeString(file, String.format(CONFIG, true));
        }
        AdsManagerHelper.getInstance().setAdsIntInterval(12);
        manager.refreshConfig();
        manager.recordColdStart();
        manager.onAdEvent("insert_close");
        drain();
        // With the switch off, the refresh, the cold start and insert_close change nothing: the
        // interval stays 12, no score is stored and no ad_ event is recorded.
        assertEquals(12, AdsManagerHelper.getInstance().getInterstitialInterval());
        assertEquals(-1, todayScore());
        assertTrue(StatsReporter.events().stream().noneMatch(e -> e.name.startsWith("ad_")));
    }

    @Test
    public void filterKeepsGameStateSamplesUiEventsAndFeedsTheCoolDown() throws Exception {
        started();
        // Fixes this user's ratio at 5, inside CONFIG's UIAndElementRatio of 10.
        prefs.setInt("app_user_ratio", 5);
        GameStatisticFilter filter = GameStatisticFilter.getInstance();
        filter.setProperties("{\"game_name\":\"snake\",\"mode_name\":\"arena\",\"mode_level\":3}");
        assertEquals("arena", filter.getProperties().get("mode_name"));
        HashMap<String, Object> level = new HashMap<>(Map.of("game_name", "snake", "mode_name", "arena",
                "mode_level", 3, "mode_level_name", "L3", "mode_difficulty", 2));
        // trackEvent writes back into the map it is given, leaving total_count 1 after the first
        // game_start.
        assertTrue(filter.trackEvent("game_start", level));
        assertEquals(1, level.get("total_count"));
        assertEquals(Arrays.asList("snake", "arena", 3, "L3", 2), Arrays.asList(filter.getGameName(),
                filter.getModeName(), filter.getModeLevel(), filter.getLevelName(), filter.getDifficulty()));
        assertTrue(filter.trackEvent("ui_open", new HashMap<>())); // user 5 within 10 %

        // The same map goes to both calls, so the network fields checked below are the ones the
        // filter put into it.
        HashMap<String, Object> play = new HashMap<>();
        filter.trackEvent("video_play", play);
        filter.trackEvent("video_play", play);
        drain();
        // The two plays yield one behaviour record of type 6, visible once drain lets the
        // manager's executor catch up.
        assertEquals(List.of(6), behaviourTypes());
        assertEquals(true, play.get("recent_net_status")); // the config fetch
        assertEquals("remotecfg", play.get("recent_net_bizname"));
    }

    @Test
    public void samplingByUserRatioAndLastEventByFlagAndOnlineFilter() throws Exception {
        started();
        GameStatisticFilter filter = GameStatisticFilter.getInstance();
        // A fresh user gets a ratio from 1 to 100, stored under app_user_ratio.
        int ratio = filter.getUserRatio();
        assertTrue(ratio >= 1 && ratio <= 100);
        assertEquals(ratio, prefs.getInt("app_user_ratio", 0));

        prefs.setInt("app_user_ratio", 20);
        clearProcessState(); // the next process
        // getInstance is called again so that the filter works with the stored ratio of 20 after
        // the reset.
        filter = GameStatisticFilter.getInstance();
        assertFalse(filter.trackEvent("element_use", new HashMap<>())); // 20 over 10
        assertTrue(filter.isAdReportSampled()); // 20 within 30
        assertFalse(filter.trackEvent("game_behavior", new HashMap<>())); // no GameBehaviorRatio online

        // hint_show is listed in CONFIG's last_event_filter and bag_open without a flag is not
        // kept, so shop_open stays current; bag_open with flag 3 then replaces it.
        filter.trackEvent("shop_open", new HashMap<>(), 1);
        filter.trackEvent("bag_open", new HashMap<>());
        filter.trackEvent("hint_show", new HashMap<>(), 1);
        assertEquals("shop_open", filter.getCurrentEvent());
        filter.trackEvent("bag_open", new HashMap<>(), 3);
        assertEquals("bag_open", filter.getCurrentEvent());
    }
}
