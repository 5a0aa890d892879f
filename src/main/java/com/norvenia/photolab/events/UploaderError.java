package com.norvenia.photolab.events;

/** Uploading the photos of a session failed. */
public class UploaderError extends BaseEvent {

    public final Throwable error;

    public UploaderError(double sessionId, Throwable error) {
        super(sessionId);
        this.error = error;
    }
}
