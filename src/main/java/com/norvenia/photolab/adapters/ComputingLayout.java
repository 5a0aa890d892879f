package com.norvenia.photolab.adapters;

/** Marks a loader or adapter whose data may be applied while a RecyclerView computes its layout. */
public interface ComputingLayout {
}
