package com.norvenia.photolab.events;

import java.util.concurrent.atomic.AtomicLong;

/** Provisional (step 2 owns it): only the member the UI bases call. */
public class BaseEvent {

    private static final AtomicLong lastSessionId = new AtomicLong();

    /** A new upload session id, never given before in this process (the time, in ms, made unique). */
    public static double newSessionId() {
        long now = System.currentTimeMillis();
        return lastSessionId.updateAndGet(last -> Math.max(last + 1, now));
    }
}
