package com.norvenia.photolab.events;

import com.norvenia.photolab.services.processing.ProcessorStateData;

/** A processing session goes on in a web page (the server answered with a page to show). */
public class WebProcessingEvent extends BaseEvent {

    /** The session's state, to go on with it. */
    public final ProcessorStateData state;

    public WebProcessingEvent(double sessionId, ProcessorStateData state) {
        super(sessionId);
        this.state = state;
    }
}
