/*
 * Declares the show and hide calls that a log-view route implementation must provide.
 */
package com.common.route.logcat;

/**
 * The logcat-view route: shows and hides the in-app log view.
 */
public interface LogcatProvider {
    void hideLogcatView();

    void showLogcatView();
}
