package com.norvenia.photolab.events;

/** A processing session goes on in a web page (the server answered with a page to show). */
public class WebProcessingEvent extends BaseEvent {

    public WebProcessingEvent(double sessionId) {
        super(sessionId);
    }
}
