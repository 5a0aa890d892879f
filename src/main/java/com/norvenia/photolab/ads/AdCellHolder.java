package com.norvenia.photolab.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** One loaded native ad cell of a source, shown in the lists' ad items. */
public class AdCellHolder {
    /** The shape of a list's ad cells. */
    public enum Layout {
        PORTRAIT, COMBO, SQUARE
    }

    /** A native ad of either network. */
    public interface CellAd {
        View createView(Context context);

        void unregisterView(View view);

        void destroy();
    }

    public CellAd nativeAd;
    public View adView;
    public boolean shown;
    public long loadedMillis = System.currentTimeMillis();

    public AdCellHolder(CellAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    public void replaceAd(CellAd ad) {
        releaseView();
        if (nativeAd != null) {
            nativeAd.unregisterView(adView);
            nativeAd.destroy();
        }
        nativeAd = ad;
        adView = null;
        shown = false;
        loadedMillis = System.currentTimeMillis();
    }

    /** Puts the ad's view into the item's container. */
    public void bind(ViewGroup container) {
        if (adView == null) {
            adView = nativeAd.createView(container.getContext());
        }
        releaseView();
        container.addView(adView);
        shown = true;
    }

    public void releaseView() {
        if (adView != null && adView.getParent() instanceof ViewGroup) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
    }

    public Context getViewContext() {
        return adView != null ? adView.getContext() : null;
    }
}
