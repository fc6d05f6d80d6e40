/*
 * Exercises the advertising-id and Bugly providers that ThirdPartyInitializer creates at the app's
 * start, and a LogcatViewProvider built directly. The id tests first wait for the work pool so the
 * start's fetch cannot race them. The Bugly test follows one process-wide order, from not started
 * to started with a local upload URL. Results are read from Robolectric's log, toast and package
 * shadows and from StatsReporter's recorded events.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.common.common.UserAppHelper;
import com.common.common.utils.SharedPreferencesUtil;
import com.common.common.workmanager.WorkManagerHelper;
import com.common.route.gaid.GaidProvider;
import com.common.route.statistic.bugly.BuglyProvider;
import com.tencent.bugly.CrashModule;
import com.tencent.bugly.crashreport.CrashReport;

import app.statistics.StatsReporter;
import initializer.ThirdPartyInitializer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppTestBase;

/**
 * The providers of app/analytics as the app's start (ThirdPartyInitializer) sets them going.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsProvidersTest extends AppTestBase {
    /**
     * Text of the toast and log the Bugly provider shows when no Bugly id is configured.
     */
    private static final String NO_BUGLY_ID = "注意！！！！！未填写BuglyId！！！！";
    /**
     * A fixed advertising id, used both as the cached value and as the fetched value.
     */
    private static final String GAID = "38400000-8cf0-11bd-b23e-10b96e40000d";

    /**
     * Collects the messages logged under tag, in log order.
     */
    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static long idsUpdated() {
        // Counts recorded ids_updated events, the report made when a stored id changes.
        return StatsReporter.events().stream().filter(e -> e.name.equals("ids_updated")).count();
    }

    @Test
    public void advertisingIdWithoutPlayServicesAnswersTheCachedIdWhileAdsAreOn() throws Exception {
        awaitWorkPool(); // the start's advertising-id fetch has ended
        GaidProvider provider = ThirdPartyInitializer.getGaidProvider();
        // The start's fetch found nothing, so there is no id yet.
        assertNull(provider.getGAID());

        Application app = UserAppHelper.getApplication();
        SharedPreferencesUtil.getInstance().setString(app, "IDS_INFO_FETCHED_gaid", GAID);
        // Play services are absent: the fetch fails inside initGaid, which keeps the cached id.
        WorkManagerHelper.getExecutor().submit(provider::initGaid).get(20, TimeUnit.SECONDS);
        assertEquals(GAID, provider.getGAID());
        // Reading the cached id back is not a change, so nothing is reported.
        assertEquals(0, idsUpdated());

        // Turning the package's ADS_SWITCH metadata off takes effect without a new fetch, so
        // getGAID checks it on every call.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putBoolean("ADS_SWITCH", false);
        assertNull(provider.getGAID());
    }

    @Test
    public void aFetchedIdIsStoredAndReportedOnlyWhenItChanges() throws Exception {
        awaitWorkPool(); // the start's advertising-id fetch has ended
        GaidProviderImpl provider = (GaidProviderImpl) ThirdPartyInitializer.getGaidProvider();
        // Three calls yield one ids_updated, because neither the null nor the repeated GAID
        // produces one.
        provider.cacheValue("gaid", null);
        provider.cacheValue("gaid", GAID);
        provider.cacheValue("gaid", GAID);
        assertEquals(GAID, provider.getGAID());
        assertEquals(GAID, GaidProviderImpl.getCachedGaid("gaid"));
        assertEquals(1, idsUpdated());
        // A key with no stored id yields null.
        assertNull(GaidProviderImpl.getCachedGaid(""));
    }

    @Test
    public void logcatViewShowsOverTheCurrentActivityOnceAndHides() {
        LogcatViewProvider provider = new LogcatViewProvider();
        provider.showLogcatView(); // no activity yet: nothing to show it over
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup content = act.findViewById(android.R.id.content);
        provider.showLogcatView();
        // The repeated show leaves a single overlay, so showing again while it is up adds nothing.
        provider.showLogcatView();
        assertEquals(1, content.getChildCount());
        // Robolectric has no logcat: the view tells why nothing could be read.
        assertTrue(((TextView) content.getChildAt(0)).getText().toString().contains("logcat"));
        // Hide removes the overlay from the content view.
        provider.hideLogcatView();
        assertEquals(0, content.getChildCount());
    }

    /** Bugly is process-wide, so its whole story runs in this one test, in order. */
    @Test
    public void buglyStaysOffWithoutItsIdAndDropsExceptionsThenRecordsThemOnceStartedWithAnId() throws Exception {
        BuglyProvider bugly = ThirdPartyInitializer.getBuglyProvider();
        // Idling the main looper lets the toast posted during the start appear.
        shadowOf(Looper.getMainLooper()).idle();
        // ConstantReader's class name is a blanked string, so BUGLY_ID reads "": Bugly is not started.
        assertEquals(NO_BUGLY_ID, ShadowToast.getTextOfLatestToast());
        assertFalse(CrashModule.getInstance().hasInitialized());
        // This second call logs the message again, hence two entries under COM-ErrorReporter.
        bugly.initBugly(UserAppHelper.getApplication());
        assertEquals(List.of(NO_BUGLY_ID, NO_BUGLY_ID), logs("COM-ErrorReporter"));
        assertFalse(bugly.isSupportAPM());

        bugly.setExceptionExtrasFromGameStatic("level", "3");
        bugly.postCatchedException(new IllegalStateException("boom"));
        bugly.reportException(4, "title", "msg", "stack", false);
        String notStarted = "CrashReport has not been initialed! pls to call method 'initCrashReport' first!";
        // Before CrashReport is started, the three calls leave exactly two of its not-initialed
        // messages and record no exception.
        assertEquals(List.of(notStarted, notStarted), logs("CrashReport"));
        assertFalse(bugly.isHappenException());

        // Saved because initCrashReport can replace the default uncaught-exception handler;
        // finally restores it and closes Bugly so the rest of the process runs as before.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        CrashReport.setServerUrl("http://127.0.0.1:1/rqd"); // uploads go nowhere but this machine
        CrashReport.initCrashReport(UserAppHelper.getApplication(), "test-app-id", true);
        try {
            bugly.reportException(4, "title", "msg", "stack", false);
            // Polls up to 400 times at 25 ms, about ten seconds, for the handled message before
            // asserting.
            for (int i = 0; i < 400 && !logs("CrashReport").contains("[ExtraCrashManager] Successfully handled."); i++) {
                Thread.sleep(25);
            }
            assertTrue(logs("CrashReport").contains("insert t_cr success!"));
            assertTrue(logs("CrashReport").contains("[ExtraCrashManager] Successfully handled."));
        } finally {
            CrashReport.closeBugly();
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }
}
