package com.norvenia.photolab.events;

/** A processing session ended with variants of its result to choose from. */
public class ProcessingVariantEvent extends BaseEvent {

    public ProcessingVariantEvent(double sessionId) {
        super(sessionId);
    }
}
