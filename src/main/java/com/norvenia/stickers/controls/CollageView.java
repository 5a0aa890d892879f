package com.norvenia.stickers.controls;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

/** A result picture with stickers on it; its stickers' states travel under EXTRA_STICKERS. */
public class CollageView extends StickersImageView {
    public static final String EXTRA_STICKERS = "collage_stickers";

    public CollageView(Context context) {
        super(context);
    }

    public CollageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static boolean isCollage(Bundle extras) {
        return extras != null && extras.containsKey(EXTRA_STICKERS);
    }
}
