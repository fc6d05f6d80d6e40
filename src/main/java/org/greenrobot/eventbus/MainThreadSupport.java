/*
 * Lets EventBus ask whether it is running on the main thread and obtain a Poster bound to a bus.
 */
package org.greenrobot.eventbus;

public interface MainThreadSupport {
    boolean isMainThread();
    /**
     * Yields a Poster bound to the given bus, as the Handler-based HandlerPoster is.
     */
    Poster createPoster(EventBus eventBus);
}
