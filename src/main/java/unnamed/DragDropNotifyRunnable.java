package unnamed;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.photolab.adapters.DragNDropListener;
import com.norvenia.photolab.adapters.PhotoChooserMultiSelectAdapter;
import com.norvenia.photolab.adapters.PhotoChooserMultiSelectAdapter$1;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * Runs after a drag ends at position and refreshes the list depending on whether the item actually
 * moved.
 */
public final class DragDropNotifyRunnable implements Runnable {
    public final PhotoChooserMultiSelectAdapter$1 adapter;
    public final int position;
    public final RecyclerView.ViewHolder viewHolder;

    @Override
    public final void run() {
        PhotoChooserMultiSelectAdapter$1 callback = this.adapter;
        int position = this.position;
        RecyclerView.ViewHolder holder = this.viewHolder;
        if (!UtilsCommon.isDead(callback.this$0.owner)) {
            try {
                int from = callback.dragFromPosition;
                // -1 means no drag is pending. An unchanged position needs only this holder
                // rebound, not a full refresh.
                if (from == -1 || from == position) {
                    if (holder instanceof PhotoChooserMultiSelectAdapter.ItemViewHolder) {
                        callback.this$0.onBindViewHolder((PhotoChooserMultiSelectAdapter.ItemViewHolder) holder, position);
                    }
                } else {
                    // On a real move the whole list is rebound, and the listener gets the original
                    // start position.
                    callback.this$0.notifyDataSetChanged();
                    DragNDropListener dragNDropListener = callback.this$0.dragNDropListener;
                    if (dragNDropListener != null) {
                        dragNDropListener.onItemMoved(callback.dragFromPosition, position);
                    }
                }
                // The reset puts later runs back in the no-drag case. It is skipped if a branch
                // above throws.
                callback.dragFromPosition = -1;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public DragDropNotifyRunnable(PhotoChooserMultiSelectAdapter$1 adapter, int position, RecyclerView.ViewHolder viewHolder) {
        this.adapter = adapter;
        this.position = position;
        this.viewHolder = viewHolder;
    }
}
