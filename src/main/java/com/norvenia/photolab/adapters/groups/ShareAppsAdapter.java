/*
 * Lists app share targets, one row per AppShareItem, loading each app's icon through Glide and its
 * label through the PackageManager. setItems swaps the list and notifies the group using the size
 * from before the swap. Row width and the click listener come from ShareBaseAdapter.bindItemView,
 * which each bind calls first.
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

import java.util.Collections;
import java.util.List;

public class ShareAppsAdapter extends ShareBaseAdapter {

    public static final String TAG = UtilsCommon.getTag(ShareAppsAdapter.class.getSimpleName());

    public final PackageManager packageManager;
    /**
     * Starts as an empty list so getItemCount works before setItems is ever called.
     */
    public List<AppShareItem> items = Collections.emptyList();

    public ShareAppsAdapter(Context context, OnItemClickListener listener) {
        super(context, listener);
        packageManager = context.getPackageManager();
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
            // Any pending Glide load on this recycled ImageView is cleared first, so an icon from
            // a row bound earlier cannot land on this one.
            requestManager.clear(h.icon);

            AppShareItem shareItem = items.get(position);
            shareItem.loadIcon(packageManager, h.icon, requestManager);
            shareItem.loadLabel(packageManager, h.label);

        } catch (Throwable e) {
            // Catching Throwable keeps one failing icon or label load from crashing the list; the
            // error is printed and sent to analytics, and the row keeps its width and listener.
            e.printStackTrace();
            AnalyticsUtils.logException(e, context);
        }
    }

    @Override
    public AppShareItem getItem(int position) {
        // Out-of-range positions give null instead of throwing.
        return Utils.isValidIndex(items, position) ? items.get(position) : null;
    }

    public void setItems(List<AppShareItem> items) {
        // The old count must be read before items is replaced, so notifyGroupChanged can
        // compare the old and new sizes.
        final int oldCount = getItemCount();
        // Null and empty input both become an empty list, so items is never null and getItemCount
        // cannot fail.
        this.items = UtilsCommon.isEmpty(items) ? Collections.<AppShareItem>emptyList() : items;
        notifyGroupChanged(oldCount);
    }

}
