/*
 * Prints how far the app's start gets instead of asserting it: the Application class, the
 * activity's lifecycle stage, the game view's size and visibility, and the state of the online
 * config. It does not extend AppTestBase, so nothing is reset after it, and main lets it run
 * outside a build tool.
 */
package snake.battle.arcade.io.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;

import config.online.OnlineConfigManager;
import configserver.ConfigServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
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
 * activity is launched, and what was reached is printed. The stand-in online config server is
 * started first, as the app's start fetches its config. Run with {@code mvn test -Dtest=AppStart}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static ConfigServer configServer;

    @BeforeClass
    public static void startConfigServer() throws Exception {
        configServer = ConfigServer.start(ConfigServer.SAMPLE);
    }

    @AfterClass
    public static void stopConfigServer() {
        configServer.stop();
    }

    @Test
    public void start() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        // setup runs create, start, postCreate, resume and visible in that order, so the stage
        // printed next is expected to be RESUMED.
        ActivityController<GameAct> controller = Robolectric.buildActivity(GameAct.class).setup();
        GameAct act = controller.get();
        System.out.println("Activity: " + act.getClass().getName() + " " + ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(act));
        View view = act.getGameView();
        System.out.println("Game view shown: " + view.getClass().getName() + " " + view.getWidth() + "x" + view.getHeight()
                + (view.isShown() ? " (shown)" : " (not shown)"));
        OnlineConfigManager config = OnlineConfigManager.getInstance();
        // The same sleep-and-idle wait as in OnlineConfigTest, up to about 5 s, but without an
        // assert: a fetch that did not finish is printed as not fetched instead of failing the
        // run.
        for (int i = 0; i < 200 && !config.isReady(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Online config: " + (config.isReady() ? "fetched" : "not fetched") + ", version " + config.getVersion()
                + ", params " + config.getAllConfigs());
    }

    public static void main(String[] args) {
        // The exit code is 0 only when the test passed, so a script can check it.
        Result result = JUnitCore.runClasses(AppStart.class);
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
