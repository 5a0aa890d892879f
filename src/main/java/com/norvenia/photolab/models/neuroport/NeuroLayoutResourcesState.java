package com.norvenia.photolab.models.neuroport;

/** The loading of a neuro-portrait layout: its result when READY, its error on ERROR. */
public class NeuroLayoutResourcesState {

    public enum Status {
        READY, PROGRESS, ERROR
    }

    public final Status status;
    public final NeuroLayoutResources result;
    public final Throwable error;

    public NeuroLayoutResourcesState(Status status, NeuroLayoutResources result, Throwable error) {
        this.status = status;
        this.result = result;
        this.error = error;
    }
}
