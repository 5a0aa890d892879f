package unnamed;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.DiffUtil;

import com.norvenia.photolab.doll.DollStyleGroupAdapter;
import com.norvenia.photolab.doll.DollStyleListFragment;
import com.norvenia.photolab.doll.DollStyleResources;
import com.norvenia.photolab.models.config.Settings;

import java.util.List;

/**
 * Moves the selection highlight when the selected doll style changes.
 */
public final class DollStyleChangeObserver implements Observer {
    public final DollStyleListFragment fragment;

    public DollStyleChangeObserver(DollStyleListFragment dollStyleListFragment) {
        this.fragment = dollStyleListFragment;
    }

    @Override
    public final void onChanged(Object obj) {
        DollStyleListFragment listFragment = this.fragment;
        Settings.Doll.Style it = (Settings.Doll.Style) obj;
        DollStyleGroupAdapter dollStyleGroupAdapter = listFragment.styleAdapter;
        int intValue;
        // A null style maps to -1, meaning no style is selected.
        if (it == null) {
            intValue = -1;
        } else {
            intValue = it.id;
        }
        // itemCount holds the previously selected id, not a count.
        int itemCount = dollStyleGroupAdapter.selectedStyleId;
        if (itemCount != intValue) {
            dollStyleGroupAdapter.selectedStyleId = intValue;
            List<DollStyleResources> list = dollStyleGroupAdapter.items;
            // Both lists are the same object, so the diff is driven only by the old and new ids.
            // Nothing is dispatched when the ids match.
            DiffUtil.calculateDiff(new DollStyleGroupAdapter.DiffUtilCallback(list, list, itemCount, intValue)).dispatchUpdatesTo(dollStyleGroupAdapter.updateCallback);
        }
    }
}
