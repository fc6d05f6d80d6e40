package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the Cocos2d-x engine's helper and the game's native callback entry behind it: no
 * renderer and no native game. One thread named "GLThread" stands for the engine's GL thread and
 * runs what is queued on it in order; the native entry keeps each callback it is given (id, JSON
 * and the thread it came on) in order, so a try can read them.
 */
public class Cocos2dxHelper {
    private static final ExecutorService GL_THREAD = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "GLThread");
        thread.setDaemon(true);
        return thread;
    });
    private static final List<Callback> CALLBACKS = Collections.synchronizedList(new ArrayList<>());

    public static class Callback {
        public final String sid;
        public final String json;
        public final String thread;

        Callback(String sid, String json) {
            this.sid = sid;
            this.json = json;
            this.thread = Thread.currentThread().getName();
        }
    }

    /** The callbacks the game got, once the GL thread has run what was queued before. */
    public static List<Callback> callbacks() throws Exception {
        GL_THREAD.submit(() -> { }).get();
        synchronized (CALLBACKS) {
            return new ArrayList<>(CALLBACKS);
        }
    }

    public static void runOnGLThread(Runnable runnable) {
        // The runnable goes to this stub's own daemon executor thread, unlike Cocos2d-x, which
        // queues it on its GLSurfaceView's render thread.
        GL_THREAD.execute(runnable);
    }

    public static void nativeGameCallback(String sid, String json) {
        CALLBACKS.add(new Callback(sid, json));
    }
}
