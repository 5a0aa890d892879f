package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.LifecycleOwner;

import com.informe.halloween.R;
import com.norvenia.photolab.adapters.MultiChoiceController;
import com.norvenia.photolab.adapters.OnItemClickListener;

/**
 * Reuses RecentBaseAdapter as is, changing only the view type.
 */
public class PhotoChooserRecentAdapter extends RecentBaseAdapter {

    public PhotoChooserRecentAdapter(Context context, LifecycleOwner owner, Bundle savedInstanceState,
                                     OnItemClickListener listener, MultiChoiceController.OnMultiChoiceListener multiChoiceListener) {
        super(context, owner, savedInstanceState, listener, multiChoiceListener);
    }

    @Override
    public int getItemViewType(int position) {
        // Reports the same layout id that PhotoChooserImageAdapter uses, so recent items share the
        // image grid's row layout and view type.
        return R.layout.photo_chooser_image_item;
    }
}
