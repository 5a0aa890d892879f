package com.norvenia.stickers.events;

/** Progress of a sticker group download: current of max files. */
public class StickLoadProgressEvent {
    public final int max;
    public final int current;

    public StickLoadProgressEvent(int max, int current) {
        this.max = max;
        this.current = current;
    }
}
