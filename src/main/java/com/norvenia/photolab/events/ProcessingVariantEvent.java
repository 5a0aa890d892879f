package com.norvenia.photolab.events;

import com.norvenia.photolab.services.processing.ProcessorStateData;

/** A processing session ended with variants of its result to choose from. */
public class ProcessingVariantEvent extends BaseEvent {

    /** The session's state, to go on with it. */
    public final ProcessorStateData state;

    public ProcessingVariantEvent(double sessionId, ProcessorStateData state) {
        super(sessionId);
        this.state = state;
    }
}
