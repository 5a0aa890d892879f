/*
 * Offers a single fixed share row for creating a composition. The icon is picked once at
 * construction from the autoMix flag, and the label comes from a string resource; width and
 * listener come from bindItemView.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.informe.halloween.R;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.stickers.utils.UtilsCommon;

public class ShareCompositionAdapter extends ShareBaseAdapter {

    public static final String TAG = UtilsCommon.getTag(ShareCompositionAdapter.class.getSimpleName());

    public final int iconRes;

    public ShareCompositionAdapter(Context context, OnItemClickListener listener, boolean autoMix) {
        super(context, listener);
        // autoMix true selects the create-composition icon, false the disabled-style icon.
        iconRes = autoMix ? R.drawable.ic_create_composition : R.drawable.ic_share_photolab_disabled;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ShareItemViewHolder h = (ShareItemViewHolder) holder;

        super.bindItemView(h, position);

        h.icon.setImageResource(iconRes);
        h.label.setText(context.getString(R.string.mixes_create_option));
    }

    @Override
    public String getTag() {
        return null;
    }

    @Override
    public int getItemCount() {
        // Exactly one row, whatever the state.
        return 1;
    }
}
