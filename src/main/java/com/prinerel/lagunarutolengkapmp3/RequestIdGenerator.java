package com.prinerel.lagunarutolengkapmp3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives each PendingIntent its own request code, so one never replaces another's extras.
 */
public final class RequestIdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private RequestIdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
