/*
 * Shows one full-width header row that names the original author of a repost, and shows nothing
 * until a valid user is set. The row count is read from the public user field on every call, so
 * assigning that field decides whether the header exists. Binding fills a string resource with the
 * user's short print name and renders the result as HTML. In a staggered grid the row is stretched
 * across all columns.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.norvenia.photolab.utils.Utils;
import com.informe.halloween.R;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.stickers.adapters.RecycledView;
import com.norvenia.stickers.utils.UtilsCommon;

public class RepostHeaderAdapter extends SingleGroupAdapter {

    public static final String TAG = UtilsCommon.getTag(RepostHeaderAdapter.class.getSimpleName());

    public final LayoutInflater inflater;
    public final Context context;
    public CompositionAPI.User user;

    public RepostHeaderAdapter(Context context, OnItemClickListener listener) {
        super();

        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        // One row when user is set and reports itself valid, otherwise zero, so the header is
        // hidden rather than bound with no name.
        return user != null && user.isValid() ? 1 : 0;
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.repost_header;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemHolder h = (ItemHolder) holder;
        // Under StaggeredGridLayoutManager the header is made full-span so it covers every column
        // instead of sitting in one; layout params of other managers are left as they are.
        if (h.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
            ((StaggeredGridLayoutManager.LayoutParams) h.itemView.getLayoutParams()).setFullSpan(true);
        }

        // The short print name becomes the format argument of the resource string, and fromHtml
        // turns any markup in that string into styled text; the null check only covers a bind
        // after user was cleared.
        h.text.setText(Utils.fromHtml(context.getString(R.string.mixes_reposts_orig_auhtor,
                user != null ? user.getShortPrintName() : null)));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(inflater, parent);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        ItemHolder h = (ItemHolder) holder;
        // The superclass handling runs first, then the holder's own recycle hook.
        super.onViewRecycled(h);
        h.onRecycled();
    }

    public static class ItemHolder extends RecyclerView.ViewHolder implements RecycledView, View.OnClickListener {

        public final TextView text;

        public ItemHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.repost_header, parent, false));
            // The text view is found by the standard android text1 id inside the inflated
            // repost_header layout.
            text = (TextView) itemView.findViewById(android.R.id.text1);
            text.setOnClickListener(this);
        }

        @Override
        public void onRecycled() {
        }

        @Override
        public void onClick(View v) {
        }
    }
}
