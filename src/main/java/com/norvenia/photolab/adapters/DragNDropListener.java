package com.norvenia.photolab.adapters;

/** Told when a dragged row is dropped at a new position. */
public interface DragNDropListener {
    void onItemMoved(int fromPosition, int toPosition);
}
