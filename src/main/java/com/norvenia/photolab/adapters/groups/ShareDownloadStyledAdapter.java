/*
 * Download row drawn as a tinted arrow on a filled circle. Both colours are fixed at construction:
 * if both are given they are used as they are, and if either is null both come from the theme's
 * colorPrimary and colorOnPrimary, with red and white as defaults when those attributes do not
 * resolve. Only bindDownload is overridden, so width and click wiring stay those of the base
 * class.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

import androidx.annotation.Nullable;

import com.google.android.material.color.MaterialColors;
import com.norvenia.photolab.utils.Utils;
import com.informe.halloween.R;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.stickers.utils.UtilsCommon;

public class ShareDownloadStyledAdapter extends ShareDownloadAdapter {

    public static final String TAG = UtilsCommon.getTag(ShareDownloadStyledAdapter.class.getSimpleName());

    public final ShapeDrawable background;
    public final int iconColor;

    public ShareDownloadStyledAdapter(Context context, @Nullable Integer backgroundColor,
                                      @Nullable Integer iconColor, OnItemClickListener listener) {
        super(context, listener);

        Integer fColor = backgroundColor;
        Integer fIconColor = iconColor;
        // Both colours are replaced even when only one is missing, so the pair always comes from
        // the same source.
        if (fColor == null || fIconColor == null) {
            fColor = MaterialColors.getColor(context, R.attr.colorPrimary, Color.RED);
            fIconColor = MaterialColors.getColor(context, R.attr.colorOnPrimary, Color.WHITE);
        }

        this.iconColor = fIconColor;

        // A single oval drawable, tinted once here, is shared as the background of every bound
        // icon.
        background = new ShapeDrawable(new OvalShape());
        background.setTint(fColor);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public void bindDownload(ShareItemViewHolder h) {
        h.icon.setImageResource(R.drawable.ic_download_arrow);
        // The arrow is tinted with iconColor, then placed over the shared oval background.
        Utils.tintImageView(h.icon, iconColor);
        h.icon.setBackground(background);

        h.label.setText(context.getString(R.string.download));
    }
}
