/*
 * Replacement list whose poll always answers null. A loop that polls until null therefore stops
 * immediately, while the copied finishers remain in the list.
 */
package com.common.common.anr;

import java.util.LinkedList;

/**
 * Stands in for QueuedWork's list of finishers (API 26 on). It holds the original finishers, and
 * waiting on it never blocks: {@code poll()} hands none out, so pausing or stopping an activity no
 * longer waits for pending preference writes (an ANR cause); the writes still run on their thread.
 */
public class LinkedListProxy<E> extends LinkedList<E> {
    public LinkedListProxy(LinkedList<E> origin) {
        // Copies origin's elements in order; origin itself is left unchanged.
        super(origin);
    }

    @Override
    public E poll() {
        // Returns null whether or not the list is empty, and nothing is removed.
        return null;
    }
}
