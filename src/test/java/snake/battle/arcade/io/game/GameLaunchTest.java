/*
 * Launches GameAct under the manifest's GameApp and checks that the SDK's start wired itself up.
 * The app and context holders point at this Application, the activity is tracked as the foreground
 * one, and start-up work has left its marks. A touch on the game view is counted once. Extending
 * AppTestBase waits for that start-up's background work and clears the singletons afterwards,
 * which also makes the event list begin empty here.
 */
package snake.battle.arcade.io.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import app.statistics.StatsReporter;

import com.common.common.UserAppHelper;
import com.common.common.anr.LinkedListProxy;
import com.common.common.utils.AppContextHolder;
import com.common.common.utils.ChannelUtil;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.AppTestBase;

@RunWith(RobolectricTestRunner.class)
public class GameLaunchTest extends AppTestBase {
    @Test
    public void launchStartsTheSdkShowsTheGameAndPassesTouchesToTheEngine() throws Exception {
        GameAct act = Robolectric.buildActivity(GameAct.class).setup().get();
        assertTrue(RuntimeEnvironment.getApplication() instanceof GameApp);
        assertSame(RuntimeEnvironment.getApplication(), UserAppHelper.getApplication());
        assertSame(RuntimeEnvironment.getApplication(), AppContextHolder.getContext());
        assertEquals(Stage.RESUMED, ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(act));
        assertTrue(act.getGameView().isShown());
        assertSame(act, UserAppHelper.getCurrentActivity());
        assertTrue(UserAppHelper.isAppForeground());

        // init ran: the work manager reported its threads, the channel comes from the manifest,
        // and the ANR hook put its proxy in QueuedWork.
        assertEquals("cmwm_thread_info", StatsReporter.events().get(0).name);
        assertEquals("google", ChannelUtil.getInstance().getChannelMeta());
        // getChannel builds on the manifest channel: its value starts with google- instead of
        // equalling it.
        assertTrue(UserAppHelper.getChannel().startsWith("google-"));
        Field finishers = Class.forName("android.app.QueuedWork").getDeclaredField("sFinishers");
        finishers.setAccessible(true);
        assertTrue(finishers.get(null) instanceof LinkedListProxy);

        int[] at = new int[2];
        act.getGameView().getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        // The touch lands 5 px inside the view's top-left corner in window coordinates, so it hits
        // the game view; the count shows that one ACTION_DOWN counts as one touch.
        act.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
        assertEquals(1, act.getTouchCount());
    }
}
