package com.norvenia.photolab.adapters;

/** A list row that can be disabled; clicks on a disabled row are ignored. */
public interface Enabled {
    boolean isEnabled();
}
