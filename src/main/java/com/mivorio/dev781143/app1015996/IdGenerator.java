/*
 * One static counter is shared by all callers: the first call returns 1, AtomicInteger keeps
 * concurrent calls distinct, and past Integer.MAX_VALUE the values wrap to negative.
 */
package com.mivorio.dev781143.app1015996;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, a different one on each call, so PendingIntents whose intents differ
 * only in their extras are not merged.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
