/*
 * Keeps the single overlay TextView in logView: showLogcatView fills it once from a logcat dump
 * and adds it to the current activity, and hideLogcatView detaches it and clears the field so the
 * next show builds a new one.
 */
package app.analytics;

import android.app.Activity;
import android.graphics.Color;
import android.os.Process;
import android.text.method.ScrollingMovementMethod;
import android.view.ViewGroup;
import android.widget.TextView;

import com.common.common.UserAppHelper;
import com.common.common.utils.AppLogger;
import com.common.route.logcat.LogcatProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Shows this process's logcat in a view over the current activity, and removes it again.
 */
public class LogcatViewProvider implements LogcatProvider {
    /**
     * Non-null only while an overlay exists; it is attached to the activity that was current when
     * it was shown.
     */
    private TextView logView;

    @Override
    public void hideLogcatView() {
        log("hideLogcatView");
        // Does nothing when no overlay exists; a view whose parent is already gone is simply
        // forgotten.
        if (logView != null) {
            ViewGroup parent = (ViewGroup) logView.getParent();
            if (parent != null) {
                parent.removeView(logView);
            }
            logView = null;
        }
    }

    @Override
    public void showLogcatView() {
        log("showLogcatView");
        Activity activity = UserAppHelper.getCurrentActivity();
        // No current activity, or an overlay already present, means nothing happens, so repeated
        // calls never stack views.
        if (activity == null || logView != null) {
            return;
        }
        logView = new TextView(activity);
        logView.setBackgroundColor(Color.BLACK);
        logView.setTextColor(Color.WHITE);
        logView.setMovementMethod(new ScrollingMovementMethod());
        // The text is a snapshot taken at this moment; later log lines are not added while the
        // view stays up, and hiding then showing again reloads it.
        logView.setText(readLogcat());
        activity.addContentView(logView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** What logcat holds for this process, or as much as could be read and why it stopped. */
    private static String readLogcat() {
        StringBuilder text = new StringBuilder();
        // -d makes logcat print its buffer and exit, so the read loop reaches end of stream; --pid
        // limits output to lines from this process.
        String[] command = {"logcat", "-d", "--pid=" + Process.myPid()};
        // try-with-resources closes the reader whether the read finishes or fails.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                Runtime.getRuntime().exec(command).getInputStream()))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                text.append(line).append('\n');
            }
        } catch (IOException e) {
            text.append(e.getMessage());
        }
        return text.toString();
    }

    private void log(String message) {
        AppLogger.debug("COM-LogcatProvider", message);
    }
}
