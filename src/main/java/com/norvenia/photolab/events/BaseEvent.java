package com.norvenia.photolab.events;

/** An EventBus event of one processing session (or upload, or share), named by its session id. */
public abstract class BaseEvent {

    private static double sLastId;
    private static volatile double sSessionId;

    public final double sessionId;

    protected BaseEvent(double sessionId) {
        this.sessionId = sessionId;
    }

    /** A new id, unique in this process and increasing: the current time in ms, or one more. */
    public static synchronized double createId() {
        sLastId = Math.max(sLastId + 1, System.currentTimeMillis());
        return sLastId;
    }

    /** Starts a new session: a new id, which getSessionId answers from now on. */
    public static double newSessionId() {
        double id = createId();
        sSessionId = id;
        return id;
    }

    public static double getSessionId() {
        return sSessionId;
    }
}
