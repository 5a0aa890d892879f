package com.norvenia.photolab.events;

/** The number of comments of a composition (doc) changed. */
public class CommentsCountChangedEvent {

    public final long compositionId;
    public final int count;

    public CommentsCountChangedEvent(long compositionId, int count) {
        this.compositionId = compositionId;
        this.count = count;
    }
}
