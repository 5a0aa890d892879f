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

/**
 * itemIds maps each live page fragment to its tab id. positions maps a tab id to its current
 * index.
 */
public class ConfiguredTabPageAdapter extends FragmentPagerAdapter implements Validable {
    public static final String TAG = UtilsCommon.getTag(ConfiguredTabPageAdapter.class.getSimpleName());
    public final Context context;
    public List<? extends Tab> tabs;
    public final LongSparseArray<Integer> positions;
    public final HashMap<Object, Long> itemIds;

    public ConfiguredTabPageAdapter(Context context, FragmentManager fragmentManager) {
        super(fragmentManager);
        this.positions = new LongSparseArray<>();
        this.itemIds = new HashMap<>();
        this.context = context;
    }

    public Tab getTab(int i) {
        List<? extends Tab> list = this.tabs;
        if (list == null || list.size() <= i || i < 0) {
            return null;
        }
        return this.tabs.get(i);
    }

    @Override
    public void destroyItem(ViewGroup viewGroup, int i, Object obj) {
        super.destroyItem(viewGroup, i, obj);
        // Keeps itemIds limited to fragments that are still attached to the pager.
        this.itemIds.remove(obj);
    }

    @Override
    public int getCount() {
        List<? extends Tab> list = this.tabs;
        if (list != null) {
            return list.size();
        }
        return 0;
    }

    /**
     * -2 is PagerAdapter.POSITION_NONE. Unknown fragments, and ids with no recorded position, make
     * the pager destroy and recreate that page.
     */
    @Override
    public int getItemPosition(Object obj) {
        Long l = this.itemIds.get(obj);
        if (l != null) {
            return this.positions.get(l.longValue(), -2).intValue();
        }
        return -2;
    }

    @Override
    public CharSequence getPageTitle(int i) {
        Tab tab = getTab(i);
        if (tab != null) {
            return tab.getTitle(this.context);
        }
        return null;
    }

    @Override
    public Object instantiateItem(ViewGroup viewGroup, int i) {
        long id;
        if (this.tabs == null || getCount() <= i || i < 0) {
            // Fails fast when tabs is unset or the index is out of range, rather than creating a
            // page for no tab.
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        Tab tab = getTab(i);
        if (tab != null) {
            id = tab.longId;
        } else {
            id = i;
        }
        Object instantiateItem = super.instantiateItem(viewGroup, i);
        // Records which tab this fragment belongs to so getItemPosition can find it after the tab
        // list changes.
        this.itemIds.put(instantiateItem, Long.valueOf(id));
        return instantiateItem;
    }

    @Override
    public boolean isValid() {
        return this.tabs != null;
    }

    @Override
    public Fragment getItem(int i) {
        Tab tab = getTab(i);
        if (tab != null) {
            return tab.getTabFragment(this.context);
        }
        return null;
    }

    /**
     * FragmentPagerAdapter uses this id to name and reuse page fragments. A stable tab id keeps
     * the same fragment for a tab when its index moves; it falls back to the position.
     */
    @Override
    public long getItemId(int i) {
        Tab tab = getTab(i);
        if (tab != null) {
            return tab.longId;
        }
        return i;
    }
}
