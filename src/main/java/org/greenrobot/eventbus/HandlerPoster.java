/*
 * Delivers queued events to subscribers on the looper the poster was built with. enqueue wraps
 * each event in a PendingPost, adds it to the queue and sends a message only when no drain is
 * running. handleMessage then polls and invokes subscribers through the EventBus until the queue
 * is empty or the time budget is spent, and re-sends itself to continue later. handlerActive,
 * changed under this object's lock, keeps at most one drain message outstanding.
 */
package org.greenrobot.eventbus;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

public class HandlerPoster extends Handler implements Poster {

    private final PendingPostQueue queue;
    /**
     * Milliseconds one handleMessage call may spend before it hands the looper back to other
     * messages.
     */
    private final int maxMillisInsideHandleMessage;
    private final EventBus eventBus;
    /**
     * True from the moment a drain message is sent until a drain finds the queue empty or ends
     * without rescheduling.
     */
    private boolean handlerActive;

    public HandlerPoster(EventBus eventBus, Looper looper, int maxMillisInsideHandler) {
        super(looper);
        this.eventBus = eventBus;
        maxMillisInsideHandleMessage = maxMillisInsideHandler;
        queue = new PendingPostQueue();
    }

    @Override
    public void enqueue(Subscription subscription, Object event) {
        // The wrapper is built before taking the lock, so the locked section covers only the queue
        // and the flag.
        PendingPost pendingPost = PendingPost.obtainPendingPost(subscription, event);
        synchronized (this) {
            queue.enqueue(pendingPost);
            // Only a post made while no drain is pending sends a message; later posts just join
            // the queue.
            if (!handlerActive) {
                handlerActive = true;
                // Handler.sendMessage returns false when the looper is exiting; no drain would
                // then run, so enqueue throws instead of leaving the event stranded.
                if (!sendMessage(obtainMessage())) {
                    throw new EventBusException("Could not send handler message");
                }
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        boolean rescheduled = false;
        try {
            // uptimeMillis does not jump with wall-clock changes, so the budget measures time
            // actually spent in this call.
            long started = SystemClock.uptimeMillis();
            while (true) {
                PendingPost pendingPost = queue.poll();
                if (pendingPost == null) {
                    synchronized (this) {
                        // Check again, this time in synchronized
                        pendingPost = queue.poll();
                        // Clearing the flag under the same lock as enqueueing means a concurrent
                        // post is either drained here or sends its own message.
                        if (pendingPost == null) {
                            handlerActive = false;
                            return;
                        }
                    }
                }
                // Subscribers run outside the lock, so posts from other threads are not blocked
                // while they run.
                eventBus.invokeSubscriber(pendingPost);
                long timeInMethod = SystemClock.uptimeMillis() - started;
                // Yield the looper once the budget is spent: with maxMillisInsideHandleMessage 10
                // and 12 ms used, a fresh message continues the drain.
                if (timeInMethod >= maxMillisInsideHandleMessage) {
                    if (!sendMessage(obtainMessage())) {
                        throw new EventBusException("Could not send handler message");
                    }
                    // rescheduled keeps handlerActive true in finally, because the message just
                    // sent owns the rest of the drain.
                    rescheduled = true;
                    return;
                }
            }
        } finally {
            // If delivery throws, the flag drops so the next post sends a new message.
            handlerActive = rescheduled;
        }
    }
}
