/*
 * Offers a single download row. Binding runs in two steps: bindItemView applies the shared width
 * and listener, then bindDownload sets the icon and label. bindDownload is the hook that
 * ShareDownloadStyledAdapter overrides to restyle the row.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.informe.halloween.R;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.stickers.utils.UtilsCommon;

public class ShareDownloadAdapter extends ShareBaseAdapter {

    public static final String TAG = UtilsCommon.getTag(ShareDownloadAdapter.class.getSimpleName());

    public ShareDownloadAdapter(Context context, OnItemClickListener listener) {
        super(context, listener);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ShareBaseAdapter.ShareItemViewHolder h = (ShareBaseAdapter.ShareItemViewHolder) holder;

        super.bindItemView(h, position);

        bindDownload(h);
    }

    /**
     * Kept separate from onBindViewHolder so subclasses can replace only the look and still get
     * the width and listener.
     */
    public void bindDownload(ShareItemViewHolder h) {
        h.icon.setImageResource(R.drawable.ic_share_download);
        h.label.setText(context.getString(R.string.download));
    }

    @Override
    public int getItemCount() {
        // Always exactly one row.
        return 1;
    }
}
