package com.norvenia.photolab.adapters;

/** Whether the list showing this data is computing a layout, when it must not be notified. */
public interface ComputingLayout {
    boolean isComputingLayout();
}
