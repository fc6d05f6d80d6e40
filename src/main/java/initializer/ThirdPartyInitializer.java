/*
 * init builds both third-party providers and starts Bugly at once on the application from
 * UserAppHelper. It then queues the advertising-id fetch on WorkManagerHelper's executor. The
 * providers stay in static fields for the getters, so init must run before either getter is used.
 */
package initializer;

import com.common.common.UserAppHelper;
import com.common.common.workmanager.WorkManagerHelper;
import com.common.route.gaid.GaidProvider;
import com.common.route.statistic.bugly.BuglyProvider;

import app.analytics.BuglyCrashProvider;
import app.analytics.GaidProviderImpl;

/**
 * Starts the third-party services in the app's main process: Bugly crash reporting, and the
 * advertising id, fetched on the work pool because the fetch blocks.
 */
public class ThirdPartyInitializer {
    /**
     * Both fields are null until init runs, and the getters return whatever is stored here.
     */
    private static BuglyProvider buglyProvider;
    private static GaidProvider gaidProvider;

    public static void init() {
        buglyProvider = new BuglyCrashProvider();
        buglyProvider.initBugly(UserAppHelper.getApplication());
        gaidProvider = new GaidProviderImpl();
        // init returns before initGaid finishes, so getGaidProvider can hand out a provider whose
        // fetch is still running.
        WorkManagerHelper.getExecutor().execute(gaidProvider::initGaid);
    }

    public static BuglyProvider getBuglyProvider() {
        return buglyProvider;
    }

    public static GaidProvider getGaidProvider() {
        return gaidProvider;
    }
}
