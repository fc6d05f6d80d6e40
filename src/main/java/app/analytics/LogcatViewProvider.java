package app.analytics;

import com.common.common.utils.AppLogger;
import com.common.route.logcat.LogcatProvider;

/**
 * Both methods only log; no view is shown or hidden.
 */
public class LogcatViewProvider implements LogcatProvider {
    @Override
    public void hideLogcatView() {
        log("hideLogcatView");
    }

    @Override
    public void showLogcatView() {
        log("showLogcatView");
    }

    private void log(String message) {
        AppLogger.debug("COM-LogcatProvider", message);
    }
}
