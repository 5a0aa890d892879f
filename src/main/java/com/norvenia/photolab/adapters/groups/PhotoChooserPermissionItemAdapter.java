package com.norvenia.photolab.adapters.groups;

import android.content.Context;

import com.informe.halloween.R;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * Shows one no-permission tile from its layout, passing android.R.id.button1 together with the
 * listener to LayoutAdapter, which decides how that view id is used.
 */
public class PhotoChooserPermissionItemAdapter extends LayoutAdapter {

    static {
        UtilsCommon.getTag(PhotoChooserPermissionItemAdapter.class.getSimpleName());
    }

    public PhotoChooserPermissionItemAdapter(final Context context, final OnItemClickListener listener) {
        super(context, R.layout.photo_chooser_no_permission_item, Integer.valueOf(android.R.id.button1), listener);
    }
}
