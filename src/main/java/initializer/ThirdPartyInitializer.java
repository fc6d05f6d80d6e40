package initializer;

import com.common.common.workmanager.WorkManagerHelper;
import com.common.route.gaid.GaidProvider;

import app.analytics.GaidProviderImpl;

/**
 * Starts the third-party services in the app's main process: the advertising id, fetched on the
 * work pool because the fetch blocks.
 */
public class ThirdPartyInitializer {
    private static GaidProvider gaidProvider;

    public static void init() {
        gaidProvider = new GaidProviderImpl();
        WorkManagerHelper.getExecutor().execute(gaidProvider::initGaid);
    }

    public static GaidProvider getGaidProvider() {
        return gaidProvider;
    }
}
