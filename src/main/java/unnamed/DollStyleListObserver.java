/*
 * Pushes a loaded style list into the fragment's DollStyleGroupAdapter. For a state whose status
 * ordinal is 0, it swaps in the new items and sends a DiffUtil diff between the old and new lists
 * to the adapter's update callback. Null states and any other status leave the adapter untouched.
 */
package unnamed;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.DiffUtil;

import com.norvenia.photolab.doll.DollResourcesState;
import com.norvenia.photolab.doll.DollStyleGroupAdapter;
import com.norvenia.photolab.doll.DollStyleListFragment;
import com.norvenia.photolab.doll.DollStyleResources;

import java.util.List;

public final class DollStyleListObserver implements Observer {
    public final DollStyleListFragment fragment;

    public DollStyleListObserver(DollStyleListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(Object v) {
        DollResourcesState data = (DollResourcesState) v;

        if (data != null) {
            if (data.status.ordinal() == 0) {
                DollStyleGroupAdapter adapter = fragment.styleAdapter;
                List items = (List) data.data;
                List<DollStyleResources> oldItems = adapter.items;
                // The new list is set before diffing so dispatched updates see it; the same
                // selected id is passed as old and new selection.
                adapter.items = items;
                int selected = adapter.selectedStyleId;
                DollStyleGroupAdapter.DiffUtilCallback diffCallback = new DollStyleGroupAdapter.DiffUtilCallback(oldItems,
                        items,
                        selected,
                        selected);
                // calculateDiff runs synchronously on the observer's thread, so a long list costs
                // time there before any update is dispatched.
                DiffUtil.calculateDiff(diffCallback).dispatchUpdatesTo(adapter.updateCallback);
            }
        }
    }
}
