/*
 * Registered once as the Application's activity lifecycle callbacks. It keeps a list of created
 * activities, the current one and a count of started activities. When the count goes from 0 to 1,
 * every listener's onAppEnterForeground is called; when it falls back to 0, onAppEnterBackground.
 * Destroying the current activity makes the most recently created survivor current.
 */
package com.common.common.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.common.common.AppLifecycleListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the app's activities through the Application's lifecycle callbacks: the stack of
 * created activities, the current (last resumed) one, and whether any is started (foreground).
 * The app's listeners hear when it enters the foreground (first start) and the background (last stop).
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Created and registered by the first getInstance call.
     */
    private static ActivityTracker instance;
    private final List<Activity> activityStack = new ArrayList<>();
    private Activity currentActivity;
    /**
     * Copy-on-write, so a listener added while events are being dispatched does not disturb that
     * loop.
     */
    private final List<AppLifecycleListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Started minus stopped activities; above 0 means the app is in the foreground.
     */
    private int startedCount;

    /**
     * Only the first call registers with its application; later calls ignore the argument.
     */
    public static synchronized ActivityTracker getInstance(Application application) {
        if (instance == null) {
            instance = new ActivityTracker();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public void addAppLifecycleListener(AppLifecycleListener listener) {
        listeners.add(listener);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public boolean isAppForeground() {
        return startedCount > 0;
    }

    public List<Activity> getActivityStack() {
        // A copy, so callers cannot change the tracker's own list.
        return new ArrayList<>(activityStack);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activityStack.add(activity);
        // A newly created activity becomes current even before it resumes.
        currentActivity = activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Post-increment: only the transition from 0 to 1 fires foreground, so switching between
        // activities stays silent.
        if (startedCount++ == 0) {
            for (AppLifecycleListener listener : listeners) {
                listener.onAppEnterForeground();
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Pre-decrement: only the fall to 0 fires background.
        if (--startedCount == 0) {
            for (AppLifecycleListener listener : listeners) {
                listener.onAppEnterBackground();
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activityStack.remove(activity);
        if (currentActivity == activity) {
            // Falls back to the most recently created activity still alive, or null when none is
            // left.
            currentActivity = activityStack.isEmpty() ? null : activityStack.get(activityStack.size() - 1);
        }
    }
}
