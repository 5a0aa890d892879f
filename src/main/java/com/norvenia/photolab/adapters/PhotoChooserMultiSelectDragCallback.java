/*
 * Drives horizontal drag-to-reorder for the adapter's thumbnails, with swiping turned off. onMove
 * only tells the adapter of each step and remembers where the drag began. clearView, called when
 * the drag ends, posts a DragDropNotifyRunnable with the final position and the holder, so it runs
 * after the current handling.
 */
package com.norvenia.photolab.adapters;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import unnamed.DragDropNotifyRunnable;

/**
 * The drag of PhotoChooserMultiSelectAdapter's items: a drag moves the item along the list, and
 * when it ends DragDropNotifyRunnable tells the adapter's listener where it went.
 */
public class PhotoChooserMultiSelectDragCallback extends ItemTouchHelper.Callback {

    public final PhotoChooserMultiSelectAdapter adapter;
    /**
     * -1 until the first move of a drag, then the position the dragged item started from.
     */
    public int dragFromPosition = -1;

    public PhotoChooserMultiSelectDragCallback(PhotoChooserMultiSelectAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Drag flags allow left and right only; 0 swipe flags disables swiping, so onSwiped stays
        // empty.
        return makeMovementFlags(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        // Only the first move sets it, so a chain of moves keeps the start: dragging from 0 past 1
        // and 2 moves 0→1 then 1→2, and dragFromPosition stays 0.
        if (dragFromPosition == -1) {
            dragFromPosition = viewHolder.getBindingAdapterPosition();
        }
        // Moves only the shown items by notifying the adapter; it does not itself change
        // adapter.models.
        adapter.notifyItemMoved(viewHolder.getBindingAdapterPosition(), target.getBindingAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Posting defers the notice out of clearView, which ItemTouchHelper calls during its own
        // drag handling.
        recyclerView.post(new DragDropNotifyRunnable(this, viewHolder.getBindingAdapterPosition(), viewHolder));
    }
}
