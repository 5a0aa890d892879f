package com.norvenia.photolab.models.config;

/** The follow-up processing offered on a result screen. */
public class Postprocessing {

    public enum Kind {
        EFFECTS, GIF
    }
}
