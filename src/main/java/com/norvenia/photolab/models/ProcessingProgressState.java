package com.norvenia.photolab.models;

/** The stages of a processing session, in order. */
public enum ProcessingProgressState {
    PREPARING, UPLOADING, PROCESSING, DOWNLOADING
}
