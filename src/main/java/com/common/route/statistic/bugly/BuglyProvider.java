/*
 * Implementations must provide every method except isSupportAPM, which defaults to false, and
 * reportActiveEvent, which by default does nothing with the event.
 */
package com.common.route.statistic.bugly;

import android.content.Context;

import java.util.Map;

/**
 * The crash-reporting route: starts the crash reporter and hands it caught exceptions and the
 * game's extras. APM and active events are optional; a provider without APM keeps the defaults.
 */
public interface BuglyProvider {
    void initBugly(Context context);

    default boolean isSupportAPM() {
        return false;
    }

    boolean isHappenException();

    void postCatchedException(Throwable throwable);

    void reportException(int type, String title, String errorMsg, String errorStack, boolean needUnregisterSignals);

    default void reportActiveEvent(String eventName, Map<String, Object> params) {
    }

    /**
     * Static by name only: as an interface method it is called on an instance, like the others.
     */
    void setExceptionExtrasFromGameStatic(String key, String value);
}
