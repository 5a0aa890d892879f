/*
 * Shows a source's Audience Network native ads as one row in a list item. inflateView takes the
 * manager's unique ads into ads once and, on every call, builds a fresh LinearLayout of their cell
 * views in the container. releaseView detaches that row, clearAds unregisters each ad, and
 * destroyAds destroys and drops them, so the next inflateView refills from adsManager.
 */
package com.norvenia.photolab.ads;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.facebook.ads.NativeAdsManager;
import com.norvenia.photolab.ads.cells.FBNativeAd;
import com.norvenia.photolab.models.AdSource;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/** A horizontal row of Audience Network native ads of one source (AdScrollModel items). */
public class AdScrollHolder {
    public final AdSource source;
    public NativeAdsManager adsManager;
    public NativeAdsManager nextAdsManager;
    public View adView;
    /**
     * Weak, so the holder does not keep the inflater and its context alive.
     */
    public WeakReference<LayoutInflater> inflaterRef;
    public int position;
    public Object options;
    public boolean shown;
    public long loadedMillis = System.currentTimeMillis();
    public final List<FBNativeAd> ads = new ArrayList<>();

    public AdScrollHolder(AdSource source, NativeAdsManager adsManager) {
        this.source = source;
        this.adsManager = adsManager;
    }

    /** Inflates the row of the manager's ads into the item's container. */
    public void inflateView(LayoutInflater inflater, ViewGroup container, int position, Object options) {
        inflaterRef = new WeakReference<>(inflater);
        this.position = position;
        this.options = options;
        // Filled only when empty: later calls reuse the same ad objects and only build new views;
        // with a unique count of 0 the row stays empty.
        if (ads.isEmpty()) {
            for (int i = 0, n = adsManager.getUniqueNativeAdCount(); i < n; i++) {
                ads.add(new FBNativeAd(adsManager.nextNativeAd()));
            }
        }
        LinearLayout row = new LinearLayout(inflater.getContext());
        for (FBNativeAd ad : ads) {
            row.addView(ad.createView(inflater.getContext()));
        }
        container.addView(row);
        adView = row;
        shown = true;
    }

    public void releaseView() {
        if (adView != null && adView.getParent() instanceof ViewGroup) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
    }

    public void clearAds(NativeAdsManager manager) {
        for (FBNativeAd ad : ads) {
            ad.unregisterView(null);
        }
    }

    public void destroyAds(NativeAdsManager manager) {
        for (FBNativeAd ad : ads) {
            ad.destroy();
        }
        ads.clear();
    }
}
