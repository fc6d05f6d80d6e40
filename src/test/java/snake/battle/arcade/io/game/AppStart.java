package snake.battle.arcade.io.game;

import android.app.Application;
import android.view.View;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start under Robolectric (README): the manifest's Application is created, the launcher
 * activity is launched, and what was reached is printed. Run with {@code mvn test -Dtest=AppStart}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        ActivityController<GameAct> controller = Robolectric.buildActivity(GameAct.class).setup();
        GameAct act = controller.get();
        System.out.println("Activity: " + act.getClass().getName() + " " + ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(act));
        View view = act.getGameView();
        System.out.println("Game view shown: " + view.getClass().getName() + " " + view.getWidth() + "x" + view.getHeight()
                + (view.isShown() ? " (shown)" : " (not shown)"));
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
