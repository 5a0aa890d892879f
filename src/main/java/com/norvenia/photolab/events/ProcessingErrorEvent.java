/*
 * Pairs a session id with the throwable that ended that session.
 */
package com.norvenia.photolab.events;

/** A processing session failed. */
public class ProcessingErrorEvent extends BaseEvent {

    public final Throwable error;

    public ProcessingErrorEvent(double sessionId, Throwable error) {
        super(sessionId);
        this.error = error;
    }
}
