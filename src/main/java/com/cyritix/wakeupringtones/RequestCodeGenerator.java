package com.cyritix.wakeupringtones;

import java.util.concurrent.atomic.AtomicInteger;

public final class RequestCodeGenerator {
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodeGenerator() {
    }

    /**
     * A new request code on each call.
     */
    public static int next() {
        return lastCode.incrementAndGet();
    }
}
