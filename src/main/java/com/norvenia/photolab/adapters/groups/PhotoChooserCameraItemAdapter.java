/*
 * Shows a single tile inflated from the camera item layout, leaving inflation and click wiring to
 * LayoutAdapter. When both a background color and an icon tint are given, each new holder gets
 * that background and an icon tinted to match. If either is null, the layout keeps its own
 * styling.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norvenia.photolab.utils.Utils;
import com.informe.halloween.R;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.stickers.utils.UtilsCommon;

public class PhotoChooserCameraItemAdapter extends LayoutAdapter {

    static {
        UtilsCommon.getTag(PhotoChooserCameraItemAdapter.class.getSimpleName());
    }

    public final Integer backgroundColor;
    public final Integer iconTint;

    public PhotoChooserCameraItemAdapter(Context context, Integer backgroundColor, Integer iconTint,
                                         final OnItemClickListener listener) {
        super(context, R.layout.photo_chooser_camera_item, listener);
        this.backgroundColor = backgroundColor;
        this.iconTint = iconTint;
    }

    @Override
    public LayoutAdapterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutAdapterHolder holder = super.onCreateViewHolder(parent, viewType);
        // Both colors are required. For example, a background color with a null tint applies
        // neither.
        if (backgroundColor != null && iconTint != null) {
            holder.itemView.setBackgroundColor(backgroundColor);
            ImageView icon = holder.itemView.findViewById(android.R.id.icon);
            Utils.tintImageView(icon, iconTint);
        }
        return holder;
    }
}
