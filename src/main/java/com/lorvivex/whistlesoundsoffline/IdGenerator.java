package com.lorvivex.whistlesoundsoffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for pending intents, unique within the process; seeded from the clock so that
 * intents still pending from an earlier process are not taken over.
 */
public final class IdGenerator {
    /**
     * Seconds, not ms, so the seed fits an int: 1,700,000,000 s is below 2,147,483,647.
     */
    private static final AtomicInteger last = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    private IdGenerator() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
