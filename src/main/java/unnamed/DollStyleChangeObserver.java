/*
 * Keeps the style adapter's selected id in step with the observed style, mapping a null style to
 * -1. When the id changes, it runs DiffUtil with the adapter's item list as both the old and the
 * new list, passing the previous and new ids to the diff callback. The resulting updates go to the
 * adapter's updateCallback.
 */
package unnamed;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.DiffUtil;

import com.norvenia.photolab.doll.DollStyleGroupAdapter;
import com.norvenia.photolab.doll.DollStyleListFragment;
import com.norvenia.photolab.doll.DollStyleResources;
import com.norvenia.photolab.models.config.Settings;

import java.util.List;

public final class DollStyleChangeObserver implements Observer {
    public final DollStyleListFragment fragment;

    public DollStyleChangeObserver(DollStyleListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(Object value) {
        Settings.Doll.Style style = (Settings.Doll.Style) value;
        DollStyleGroupAdapter adapter = fragment.styleAdapter;
        int newId;
        if (style == null) {
            newId = -1;
        } else {
            newId = style.id;
        }
        int previousId = adapter.selectedStyleId;
        // Equal ids skip the diff. For example, observing style 5 while 5 is already selected
        // dispatches nothing.
        if (previousId != newId) {
            // The new id is stored before the updates are dispatched, so any rebinding they
            // trigger reads the new selection.
            adapter.selectedStyleId = newId;
            List<DollStyleResources> list = adapter.items;
            DiffUtil.calculateDiff(new DollStyleGroupAdapter.DiffUtilCallback(list, list, previousId, newId)).dispatchUpdatesTo(adapter.updateCallback);
        }
    }
}
