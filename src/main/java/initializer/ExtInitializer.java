/*
 * Receives the Application at start and installs the QueuedWork ANR hook, which is all that init
 * does.
 */
package initializer;

import android.app.Application;

import anr.hook.QueuedWorkAnrHook;

/**
 * Starts the SDK's extensions with the app: the QueuedWork ANR hook.
 */
public class ExtInitializer {
    public static void init(Application application) {
        QueuedWorkAnrHook.install();
    }
}
