package com.norvenia.photolab.events;

/** The user liked or unliked a doc; likes is its new count. */
public class MixLikeEvent {

    public final long docId;
    public final boolean liked;
    public final int likes;

    public MixLikeEvent(long docId, boolean liked, int likes) {
        this.docId = docId;
        this.liked = liked;
        this.likes = likes;
    }
}
