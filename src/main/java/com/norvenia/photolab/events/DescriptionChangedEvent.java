package com.norvenia.photolab.events;

/** The user edited the description of their composition. */
public class DescriptionChangedEvent {

    public final long compositionId;
    public final String description;

    public DescriptionChangedEvent(long compositionId, String description) {
        this.compositionId = compositionId;
        this.description = description;
    }
}
