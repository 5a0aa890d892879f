/*
 * Wraps an Audience Network NativeAd as a list cell: createView gives an empty FrameLayout, while
 * unregisterView and destroy go to the wrapped ad, and the view passed to unregisterView is not
 * used.
 */
package com.norvenia.photolab.ads.cells;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.ads.NativeAd;
import com.norvenia.photolab.ads.AdCellHolder;

/** An Audience Network native ad as a list cell. */
public class FBNativeAd implements AdCellHolder.CellAd {
    public final NativeAd nativeAd;

    public FBNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    @Override
    public View createView(Context context) {
        return new FrameLayout(context);
    }

    @Override
    public void unregisterView(View view) {
        nativeAd.unregisterView();
    }

    @Override
    public void destroy() {
        nativeAd.destroy();
    }
}
