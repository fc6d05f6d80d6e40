/*
 * Replacement queue whose poll always answers null. A loop that polls until null therefore ends at
 * once, while the finishers it held stay stored in it.
 */
package com.common.common.anr;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stands in for QueuedWork's queue of pending-work finishers (before API 26). It holds the original
 * finishers, and waiting on it never blocks: {@code poll()} hands none out, so pausing or stopping
 * an activity no longer waits for pending preference writes (an ANR cause).
 */
public class ConcurrentLinkedQueueProxy<E> extends ConcurrentLinkedQueue<E> {
    public ConcurrentLinkedQueueProxy(ConcurrentLinkedQueue<E> origin) {
        // The copy constructor takes every element of origin in iteration order; anything added to
        // origin afterwards is not seen.
        super(origin);
    }

    @Override
    public E poll() {
        // Returns null even while elements remain, and it removes nothing.
        return null;
    }
}
