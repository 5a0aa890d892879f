package com.norvenia.photolab.adapters;

/** An adapter that knows whether it has its data yet. */
public interface Validable {
    boolean isValid();
}
