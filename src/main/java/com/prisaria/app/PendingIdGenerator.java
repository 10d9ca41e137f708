/*
 * Hands out increasing request codes from 1000; the AtomicInteger keeps them distinct when threads
 * call at once.
 */
package com.prisaria.app;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, each one new for the life of the process. */
final class PendingIdGenerator {
    private static final AtomicInteger nextId = new AtomicInteger(1000);

    private PendingIdGenerator() {
    }

    static int nextId() {
        return nextId.getAndIncrement();
    }
}
