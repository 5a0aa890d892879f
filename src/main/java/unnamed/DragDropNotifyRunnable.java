/*
 * Finishes a drag in the multi-select photo chooser when run. If no drag start was recorded, or
 * the item was dropped where it began, only that row is rebound. Otherwise the whole adapter is
 * refreshed and the drag listener gets the from and to positions. The recorded start is then reset
 * to -1 so the next drag starts clean.
 */
package unnamed;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.photolab.adapters.DragNDropListener;
import com.norvenia.photolab.adapters.PhotoChooserMultiSelectAdapter;
import com.norvenia.photolab.adapters.PhotoChooserMultiSelectDragCallback;
import com.norvenia.stickers.utils.UtilsCommon;

public final class DragDropNotifyRunnable implements Runnable {
    public final PhotoChooserMultiSelectDragCallback callback;
    public final int position;
    public final RecyclerView.ViewHolder viewHolder;

    @Override
    public final void run() {
        if (!UtilsCommon.isDead(callback.adapter.owner)) {
            try {
                int from = callback.dragFromPosition;
                if (from == -1 || from == position) {
                    if (viewHolder instanceof PhotoChooserMultiSelectAdapter.ItemViewHolder) {
                        callback.adapter.onBindViewHolder((PhotoChooserMultiSelectAdapter.ItemViewHolder) viewHolder, position);
                    }
                } else {
                    callback.adapter.notifyDataSetChanged();
                    DragNDropListener dragNDropListener = callback.adapter.dragNDropListener;
                    if (dragNDropListener != null) {
                        dragNDropListener.onItemMoved(callback.dragFromPosition, position);
                    }
                }
                // The reset comes after the listener call, which reads dragFromPosition. An
                // exception before this line, or a dead owner, leaves the old start in place.
                callback.dragFromPosition = -1;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public DragDropNotifyRunnable(PhotoChooserMultiSelectDragCallback callback, int position, RecyclerView.ViewHolder viewHolder) {
        this.callback = callback;
        this.position = position;
        this.viewHolder = viewHolder;
    }
}
