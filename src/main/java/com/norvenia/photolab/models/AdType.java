package com.norvenia.photolab.models;

/** The kind of an ad shown around processing and results. */
public enum AdType {
    INTERSTITIAL
}
