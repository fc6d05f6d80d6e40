/*
 * One fixed pool of POOL_SIZE threads named cmwm-worker serves the SDK; it is made lazily and made
 * again if it has been shut down, and start creates it and reports its settings to the callback.
 * createExecutor makes a new single-thread executor on each call, and the caller owns it.
 */
package com.common.common.workmanager;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import callback.WorkCallback;

/**
 * The SDK's background work: one shared pool, started once, and named single-thread executors.
 */
public class WorkManagerHelper {
    private static final int POOL_SIZE = 4;
    private static ExecutorService executor;

    public static synchronized ExecutorService getExecutor() {
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newFixedThreadPool(POOL_SIZE, runnable -> new Thread(runnable, "cmwm-worker"));
        }
        return executor;
    }

    public static void start(boolean debug, String pid, WorkCallback callback) {
        getExecutor();
        HashMap<String, Object> info = new HashMap<>();
        info.put("pid", pid);
        info.put("pool_size", POOL_SIZE);
        info.put("debug", debug);
        // The callback must not be null; log runs before onThreadInfo, both on the calling thread.
        callback.log("COM-WorkManager", "started: " + info);
        callback.onThreadInfo(info);
    }

    public static ExecutorService createExecutor(String name) {
        return Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, name));
    }
}
