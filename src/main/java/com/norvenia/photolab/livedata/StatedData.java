package com.norvenia.photolab.livedata;

/** A LiveData value of a background job: its state, and the data, error or progress it has. */
public class StatedData<T> {

    public enum State {
        OK, PROCESS, ERROR
    }

    public final State state;
    public final T data;
    public final Throwable error;
    /** Percent done while PROCESS, when known. */
    public final Integer progress;
    public final String message;

    public StatedData(State state, T data, Throwable error, Integer progress, String message) {
        this.state = state;
        this.data = data;
        this.error = error;
        this.progress = progress;
        this.message = message;
    }
}
