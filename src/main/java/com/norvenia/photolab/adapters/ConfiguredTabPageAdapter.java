/*
 * Pages tab fragments for a ViewPager from a list of Tab objects. Each fragment is tied to its
 * tab's longId when it is instantiated and untied when it is destroyed. getItemPosition turns that
 * id into a position through the positions map, so pages whose id has no position are rebuilt.
 */
package com.norvenia.photolab.adapters;

import android.content.Context;
import android.util.LongSparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.norvenia.photolab.models.Tab;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.HashMap;
import java.util.List;

public class ConfiguredTabPageAdapter extends FragmentPagerAdapter implements Validable {
    public static final String TAG = UtilsCommon.getTag(ConfiguredTabPageAdapter.class.getSimpleName());
    public final Context context;
    public List<? extends Tab> tabs;
    /**
     * Tab id to current page position, read by getItemPosition.
     */
    public final LongSparseArray<Integer> positions;
    /**
     * Fragment object to the tab id it was created for.
     */
    public final HashMap<Object, Long> itemIds;

    public ConfiguredTabPageAdapter(Context context, FragmentManager fragmentManager) {
        super(fragmentManager);
        this.positions = new LongSparseArray<>();
        this.itemIds = new HashMap<>();
        this.context = context;
    }

    /**
     * Returns null for a missing list or an out-of-range position instead of throwing.
     */
    public Tab getTab(int position) {
        if (this.tabs == null || this.tabs.size() <= position || position < 0) {
            return null;
        }
        return this.tabs.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        this.itemIds.remove(object);
    }

    @Override
    public int getCount() {
        if (this.tabs != null) {
            return this.tabs.size();
        }
        return 0;
    }

    /**
     * Unknown fragments, and ids with no recorded position, get POSITION_NONE, which makes the
     * pager destroy and recreate that page.
     */
    @Override
    public int getItemPosition(Object object) {
        Long tabId = this.itemIds.get(object);
        if (tabId != null) {
            return this.positions.get(tabId, POSITION_NONE);
        }
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Tab tab = getTab(position);
        if (tab != null) {
            return tab.getTitle(this.context);
        }
        return null;
    }

    /**
     * Out-of-range positions throw; a tab that is missing falls back to the position as its id.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        long id;
        if (this.tabs == null || getCount() <= position || position < 0) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        Tab tab = getTab(position);
        if (tab != null) {
            id = tab.longId;
        } else {
            id = position;
        }
        Object item = super.instantiateItem(container, position);
        this.itemIds.put(item, id);
        return item;
    }

    @Override
    public boolean isValid() {
        return this.tabs != null;
    }

    /**
     * Fragments come from the tab itself; FragmentPagerAdapter calls this only when no fragment
     * tagged with this item id exists.
     */
    @Override
    public Fragment getItem(int position) {
        Tab tab = getTab(position);
        if (tab != null) {
            return tab.getTabFragment(this.context);
        }
        return null;
    }

    /**
     * Using the tab's longId means a tab keeps its fragment even if its position changes; the
     * position is used only when there is no tab.
     */
    @Override
    public long getItemId(int position) {
        Tab tab = getTab(position);
        if (tab != null) {
            return tab.longId;
        }
        return position;
    }
}
