/*
 * Pairs a session id with the ProcessingProgressState that session reached, so receivers can match
 * sessionId against the current session.
 */
package com.norvenia.photolab.events;

import com.norvenia.photolab.models.ProcessingProgressState;

/** A processing session reached a stage. */
public class ProcessingProgressEvent extends BaseEvent {

    public final ProcessingProgressState state;

    public ProcessingProgressEvent(double sessionId, ProcessingProgressState state) {
        super(sessionId);
        this.state = state;
    }
}
