package testsupport;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;

import org.junit.After;

/**
 * Robolectric keeps classes loaded from one test to the next, while each test starts a new
 * Application. After each test this clears the SDK's process-wide singletons (static fields of the
 * class's own type) and the statistics stand-in's events, as a new process starts without them.
 */
public abstract class AppTestBase {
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
        for (String name : SINGLETONS) {
            Class<?> type = Class.forName(name);
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        Field events = Class.forName("app.statistics.StatsReporter").getDeclaredField("EVENTS");
        events.setAccessible(true);
        ((Collection<?>) events.get(null)).clear();
    }
}
