package snake.battle.arcade.io.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.common.common.UserAppHelper;
import com.common.common.utils.ChannelUtil;

import org.junit.Test;
import testsupport.AppTestBase;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameLaunchTest extends AppTestBase {
    @Test
    public void launchShowsTheGameAndPassesTouchesToTheEngine() {
        GameAct act = Robolectric.buildActivity(GameAct.class).setup().get();
        assertTrue(RuntimeEnvironment.getApplication() instanceof GameApp);
        assertEquals(Stage.RESUMED, ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(act));
        assertTrue(act.getGameView().isShown());
        assertSame(RuntimeEnvironment.getApplication(), UserAppHelper.getApplication());

        int[] at = new int[2];
        act.getGameView().getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        act.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
        assertEquals(1, act.getTouchCount());
    }

    @Test
    public void second() {
        GameAct act = Robolectric.buildActivity(GameAct.class).setup().get();
        assertSame(RuntimeEnvironment.getApplication(), UserAppHelper.getApplication());
        assertSame(act, UserAppHelper.getCurrentActivity());
        System.out.println("CHANNEL " + ChannelUtil.getInstance().getChannel());
    }
}
