/*
 * Handles a native ad that AdMob has finished loading for one ad source. It logs a successful load
 * and wraps the ad in a cell ad whose view shows the ad's media. Then it either appends a new
 * holder to the fetcher's holders for that source or swaps the ad into the given holder. Finally,
 * in that order, it clears the fetcher's loading flag and failures, asks it to load more if
 * needed, and notifies its listeners.
 */
package unnamed;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.norvenia.photolab.ads.AdCellFetcher;
import com.norvenia.photolab.ads.AdCellHolder;
import com.norvenia.photolab.models.AdSource;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

/** An AdMob native ad arrived for a source: adds a cell, or swaps the ad of the holder being reloaded. */
public final class AdMobNativeAdLoadedListener implements NativeAd.OnNativeAdLoadedListener {
    public final AdCellFetcher fetcher;
    public final AdSource source;
    /**
     * Null means a new cell is added; otherwise this holder's ad is replaced.
     */
    public final AdCellHolder currentHolder;

    public AdMobNativeAdLoadedListener(AdCellFetcher fetcher, AdSource source, AdCellHolder currentHolder) {
        this.fetcher = fetcher;
        this.source = source;
        this.currentHolder = currentHolder;
    }

    @Override
    public void onNativeAdLoaded(NativeAd nativeAd) {
        AnalyticsEvent.adLoadResult(fetcher.appContext, source.adsId, 1, "", null);
        AdCellHolder.CellAd ad = new AdCellHolder.CellAd() {
            @Override
            public View createView(Context context) {
                NativeAdView adView = new NativeAdView(context);
                MediaView mediaView = new MediaView(context);
                adView.addView(mediaView);
                adView.setMediaView(mediaView);
                adView.setNativeAd(nativeAd);
                return adView;
            }

            @Override
            public void unregisterView(View view) {
            }

            @Override
            public void destroy() {
                // Destroying the cell ad destroys the native ad it wraps.
                nativeAd.destroy();
            }
        };
        if (currentHolder == null) {
            fetcher.getHolders(source).add(new AdCellHolder(ad));
        } else {
            currentHolder.replaceAd(ad);
        }
        // The flag is reset before loadIfNeeded runs, so that call sees no load in progress; after
        // this success, the per-source failures are cleared too.
        fetcher.loading.set(false);
        fetcher.failuresBySource.clear();
        fetcher.loadIfNeeded(source);
        fetcher.notifyListeners(source);
    }
}
