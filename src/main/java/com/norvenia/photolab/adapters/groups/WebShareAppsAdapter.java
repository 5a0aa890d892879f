/*
 * Lists app share targets from a list given once at construction, loading each icon through Glide
 * and each label through the PackageManager. There is no setter: the count always follows the
 * stored list. Width and the click listener come from bindItemView, called first on each bind.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.models.AppShareItem;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.List;

public class WebShareAppsAdapter extends ShareBaseAdapter {

    public static final String TAG = UtilsCommon.getTag(WebShareAppsAdapter.class.getSimpleName());

    public final PackageManager packageManager;
    public final List<AppShareItem> items;

    public WebShareAppsAdapter(Context context, List<AppShareItem> items, OnItemClickListener listener) {
        super(context, listener);
        packageManager = context.getPackageManager();
        // The caller's list reference is stored directly, so the adapter shows whatever that list
        // holds when it counts or binds.
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ShareItemViewHolder h = (ShareItemViewHolder) holder;

        super.bindItemView(h, position);

        try {
            // The pending Glide load on this recycled ImageView is cleared first, so an icon from
            // an earlier row cannot appear here.
            requestManager.clear(h.icon);

            // Read through the bounds-checked getItem; a null item fails on the next call and is
            // handled by the catch like any load error.
            AppShareItem shareItem = getItem(position);
            shareItem.loadIcon(packageManager, h.icon, requestManager);
            shareItem.loadLabel(packageManager, h.label);

        } catch (Throwable e) {
            // Any failure while loading is printed and reported to analytics rather than crashing
            // the list.
            e.printStackTrace();
            AnalyticsUtils.logException(e, context);
        }
    }

    @Override
    public AppShareItem getItem(int position) {
        // Out-of-range positions give null instead of throwing.
        return Utils.isValidIndex(items, position) ? items.get(position) : null;
    }
}
