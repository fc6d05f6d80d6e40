package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.common.common.UserAppHelper;
import com.common.common.utils.AppLogger;
import com.common.common.utils.SharedPreferencesUtil;
import com.common.common.workmanager.WorkManagerHelper;
import com.common.route.gaid.GaidProvider;
import com.common.route.statistic.bugly.BuglyProvider;
import com.tencent.bugly.CrashModule;

import app.statistics.StatsReporter;
import initializer.ThirdPartyInitializer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppTestBase;

/**
 * The providers of app/analytics as the app's start (ThirdPartyInitializer) sets them going.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsProvidersTest extends AppTestBase {
    private static final String NO_BUGLY_ID = "注意！！！！！未填写BuglyId！！！！";
    private static final String GAID = "38400000-8cf0-11bd-b23e-10b96e40000d";

    /** Waits for the start's background work (the advertising-id fetch) to end. */
    private static void awaitStartWork() throws InterruptedException {
        ExecutorService pool = WorkManagerHelper.getExecutor();
        pool.shutdown();
        assertTrue(pool.awaitTermination(20, TimeUnit.SECONDS));
    }

    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static long idsUpdated() {
        return StatsReporter.events().stream().filter(e -> e.name.equals("ids_updated")).count();
    }

    @Test
    public void advertisingIdWithoutPlayServicesAnswersTheCachedIdWhileAdsAreOn() throws Exception {
        awaitStartWork();
        GaidProvider provider = ThirdPartyInitializer.getGaidProvider();
        assertNull(provider.getGAID());

        Application app = UserAppHelper.getApplication();
        SharedPreferencesUtil.getInstance().setString(app, "IDS_INFO_FETCHED_gaid", GAID);
        // Play services are absent: the fetch fails inside initGaid, which keeps the cached id.
        WorkManagerHelper.getExecutor().submit(provider::initGaid).get(20, TimeUnit.SECONDS);
        assertEquals(GAID, provider.getGAID());
        assertEquals(0, idsUpdated());

        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putBoolean("ADS_SWITCH", false);
        assertNull(provider.getGAID());
    }

    @Test
    public void aFetchedIdIsStoredAndReportedOnlyWhenItChanges() throws Exception {
        awaitStartWork();
        GaidProviderImpl provider = (GaidProviderImpl) ThirdPartyInitializer.getGaidProvider();
        provider.cacheValue("gaid", null);
        provider.cacheValue("gaid", GAID);
        provider.cacheValue("gaid", GAID);
        assertEquals(GAID, provider.getGAID());
        assertEquals(GAID, GaidProviderImpl.getCachedGaid("gaid"));
        assertEquals(1, idsUpdated());
        assertNull(GaidProviderImpl.getCachedGaid(""));
    }

    @Test
    public void logcatViewShowsAndHides() {
        boolean debug = AppLogger.debugEnabled;
        AppLogger.debugEnabled = true;
        try {
            LogcatViewProvider provider = new LogcatViewProvider();
            provider.showLogcatView();
            provider.hideLogcatView();
            assertEquals(List.of("showLogcatView", "hideLogcatView"), logs("COM-LogcatProvider"));
        } finally {
            AppLogger.debugEnabled = debug;
        }
    }

    @Test
    public void launchWarnsThatTheBuglyIdIsMissingAndLeavesBuglyOff() {
        BuglyProvider bugly = ThirdPartyInitializer.getBuglyProvider();
        shadowOf(Looper.getMainLooper()).idle();
        // ConstantReader's class name is a blanked string, so BUGLY_ID reads "": Bugly is not started.
        assertEquals(NO_BUGLY_ID, ShadowToast.getTextOfLatestToast());
        assertFalse(CrashModule.getInstance().hasInitialized());
        bugly.initBugly(UserAppHelper.getApplication());
        assertEquals(List.of(NO_BUGLY_ID, NO_BUGLY_ID), logs("COM-ErrorReporter"));
        assertFalse(bugly.isSupportAPM());
    }

    @Test
    public void caughtExceptionsReachBuglyWhichDropsThemWhileNotStarted() {
        BuglyProvider bugly = ThirdPartyInitializer.getBuglyProvider();
        bugly.setExceptionExtrasFromGameStatic("level", "3");
        bugly.postCatchedException(new IllegalStateException("boom"));
        bugly.reportException(3, "title", "msg", "stack", false);
        assertEquals(List.of("CrashReport has not been initialed! pls to call method 'initCrashReport' first!"),
                logs("CrashReport"));
        assertFalse(bugly.isHappenException());
    }
}
