/*
 * Holds one shared, immutable snapshot of how the latest request ended. Each new ending replaces
 * the whole snapshot.
 */
package com.android.volley;

/**
 * The record of the most recent request through {@link VolleySingleton}.
 */
public class RequestStatusRecord {
    /**
     * volatile, so a snapshot written on Volley's delivery thread is visible to readers on other
     * threads; null until the first request ends.
     */
    private static volatile RecentStatus recent;

    public static class RecentStatus {
        private final boolean requestSuccess;
        private final String bizName;

        /**
         * Package-private, so only code in this package creates snapshots.
         */
        RecentStatus(boolean requestSuccess, String bizName) {
            this.requestSuccess = requestSuccess;
            this.bizName = bizName;
        }

        public boolean getRequestSuccess() {
            return requestSuccess;
        }

        public String getBizName() {
            return bizName;
        }
    }

    /** Called as a request ends: whether it succeeded, and its function name. */
    static void record(boolean success, String funcName) {
        // Success and name are written as one new object, so a reader never sees one request's
        // flag paired with another request's name.
        recent = new RecentStatus(success, funcName);
    }

    static RecentStatus recent() {
        return recent;
    }
}
