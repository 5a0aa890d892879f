/*
 * Shows one full-width header row for a feed tab, with its text taken from headerOptions and
 * localized for the context. Until headerOptions with non-null text is assigned the count is 0 and
 * nothing shows. The count reads the public field on every call, so assigning it decides whether
 * the header exists. Unlike the repost header, the holder has no click handling or recycle hook.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.informe.halloween.R;
import com.norvenia.photolab.models.config.Content;
import com.norvenia.photolab.models.config.LocalizedString;
import com.norvenia.stickers.utils.UtilsCommon;

public class TabFeedHeaderAdapter extends SingleGroupAdapter {

    public static final String TAG = UtilsCommon.getTag(TabFeedHeaderAdapter.class.getSimpleName());

    public final LayoutInflater inflater;
    public final Context context;
    public Content.Screen.HeaderOptions headerOptions;

    public TabFeedHeaderAdapter(Context context) {
        super();

        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        // Both the options object and its text must be present; an options object without text
        // still hides the header.
        return headerOptions != null && headerOptions.text != null ? 1 : 0;
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.tab_feed_header;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemHolder h = (ItemHolder) holder;
        // Under StaggeredGridLayoutManager the header spans every column; other layout params are
        // left untouched.
        if (h.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
            ((StaggeredGridLayoutManager.LayoutParams) h.itemView.getLayoutParams()).setFullSpan(true);
        }

        // LocalizedString picks the text for the context's locale; the null guard only covers a
        // bind after headerOptions was cleared.
        h.text.setText(LocalizedString.getLocalized(context, headerOptions != null ? headerOptions.text : null));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(inflater, parent);
    }

    public static class ItemHolder extends RecyclerView.ViewHolder {

        public final TextView text;

        public ItemHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.tab_feed_header, parent, false));
            // The text view is found by the standard android text1 id in the tab_feed_header
            // layout.
            text = (TextView) itemView.findViewById(android.R.id.text1);
        }
    }
}
