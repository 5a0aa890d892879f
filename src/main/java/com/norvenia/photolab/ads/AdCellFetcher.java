/*
 * Process-wide cache of native ad cells for list screens, kept per AdSource. loadIfNeeded and
 * loadAd2 fetch single native ads through the AdMob AdLoader or the Facebook NativeAd and store
 * them as AdCellHolder lists. loadScrollAds fills a NativeAdsManager for an AdScrollHolder and
 * swaps in a fresh manager on reload. One AtomicBoolean allows a single cell request at a time and
 * another a single scroll request. A success clears every failure count, chains the next load and
 * notifies listeners on the main thread. A failure raises the source's count, which stops
 * loadIfNeeded. reloadStale refreshes holders that have aged out, while releaseViews,
 * releaseRecyclerViews and destroyHolders detach views and free ads.
 */
package com.norvenia.photolab.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeAdsManager;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.norvenia.photolab.adapters.groups.TypedContentAdapter;
import com.norvenia.photolab.ads.cells.AdMobUtils;
import com.norvenia.photolab.ads.cells.FBNativeAd;
import com.norvenia.photolab.models.AdSource;
import com.norvenia.photolab.utils.AdHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.UtilsCommon;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Pair;

import unnamed.AdMobNativeAdLoadedListener;

public class AdCellFetcher {
    public static final String logTag = UtilsCommon.getTag(AdCellFetcher.class.getSimpleName());
    @SuppressLint("StaticFieldLeak")
    public static volatile AdCellFetcher instance = null;
    public final Context appContext;
    public final int maxPerSource;
    public final List<AdListener> listeners = new ArrayList<>();
    public final long reloadIntervalMillis;
    /**
     * Gates all cell requests, across every source. loadAd2 sets it, and whichever callback ends
     * the request must clear it, or no further cell load can start.
     */
    public AtomicBoolean loading = new AtomicBoolean();
    /**
     * Same gate for scroll requests; it is cleared in both NativeAdsManager listener callbacks.
     */
    public AtomicBoolean loadingScroll = new AtomicBoolean();
    public int pendingCount;
    /**
     * Requested holder count per source; getLimit caps it at maxPerSource and treats a missing or
     * non-positive value as 1.
     */
    public Map<AdSource, Integer> limitBySource = new HashMap<>();
    public Map<AdSource, List<AdCellHolder>> holdersBySource = new HashMap<>();
    public Map<AdSource, AdScrollHolder> scrollHoldersBySource = new HashMap<>();
    /**
     * Per-source failure counts. Any success clears the whole map, not just the entry for the
     * succeeding source.
     */
    public Map<AdSource, Integer> failuresBySource = new HashMap<>();
    /**
     * Wall-clock time of the latest failure, written by addFailure.
     */
    public long lastFailureMillis;
    /**
     * Held weakly so the singleton does not keep an Activity alive; it is used only to attribute
     * clicks.
     */
    public WeakReference<Activity> activityRef = new WeakReference<>(null);

    public AdCellFetcher(Context context) {
        this.appContext = context.getApplicationContext();
        // Shown cells are refreshed after 30 minutes on low-end devices and after 30 seconds on
        // others.
        reloadIntervalMillis = UtilsCommon.isLowEndDevice(context)
                ? 1800000L
                : 30000L;

        final int maxForUI = UtilsCommon.getMemoryClass(context);
        // Cap on cached cells per source, scaled by memory class: 96 gives 1, 100 gives 2, 150
        // gives 3, and 256 gives 5.
        this.maxPerSource = maxForUI <= 96 ? 1 : maxForUI < 128 ? 2 : maxForUI < 192 ? 3 : 5;

    }

    /**
     * Lazily creates the singleton from the application context. An Activity passed in is stored
     * only when the current reference is empty or has been collected.
     */
    public static AdCellFetcher getInstance(Context context) {
        if (instance == null) {
            synchronized (AdCellFetcher.class) {
                if (instance == null) {
                    instance = new AdCellFetcher(context);
                }
            }
        }

        if (instance.activityRef.get() == null && context instanceof Activity) {
            instance.activityRef = new WeakReference<>((Activity) context);
        }

        return instance;
    }

    /**
     * Unregisters and destroys each cached native ad, printing errors so one bad ad does not stop
     * the rest, then empties both maps. Scroll holders free only their current adsManager.
     */
    public void destroyHolders() {
        for (AdSource source : holdersBySource.keySet()) {
            final List<AdCellHolder> holders = holdersBySource.get(source);
            if (UtilsCommon.isEmpty(holders)) {
                continue;
            }

            for (AdCellHolder ad : holders) {
                try {
                    if (ad.nativeAd != null) {
                        ad.nativeAd.unregisterView(ad.adView);
                        ad.nativeAd.destroy();
                        ad.nativeAd = null;
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        }
        holdersBySource.clear();

        for (AdSource source : scrollHoldersBySource.keySet()) {
            try {
                final AdScrollHolder holder = scrollHoldersBySource.get(source);
                holder.destroyAds(holder.adsManager);

            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
        scrollHoldersBySource.clear();
    }

    /**
     * Returns without loading when the source already has its limit of holders or has any recorded
     * failure. A blocked source opens again only after some later success clears all failure
     * counts.
     */
    public final synchronized void loadIfNeeded(AdSource source) {
        final int loadedCount = getHolders(source).size();
        if (loadedCount >= getLimit(source)) {
            return;
        }

        final int failCount = getFailCount(source);
        if (failCount >= 1) {
            return;
        }
        // A null holder means a successful result is appended as a new AdCellHolder.
        loadAd2(source, null);
    }

    /**
     * With currentHolder set, a successful ad replaces that holder's ad in place instead of adding
     * one. A request made while another is in flight returns silently and is lost.
     */
    public final synchronized void loadAd2(final AdSource source, final AdCellHolder currentHolder) {
        if (loading.getAndSet(true)) {
            return;
        }

        AnalyticsEvent.adRequested(appContext, source.adsId);

        if ("admob".equals(source.adsProvider)) {
            final AdManagerAdRequest adRequest = AdHelper.createAdRequest(appContext);
            // A missing request is handled like a load failure, including clearing the loading
            // flag and notifying listeners.
            if (adRequest == null) {
                loading.set(false);
                addFailure(source, 1);
                notifyListeners(source);
                return;
            }

            // AdMob successes are handled by AdMobNativeAdLoadedListener, which gets this fetcher,
            // the source and the holder to replace. The AdChoices icon goes top-left for
            // right-to-left layouts and top-right otherwise.
            final AdLoader adLoader = new AdLoader.Builder(appContext, source.adsId)
                    .forNativeAd(new AdMobNativeAdLoadedListener(this, source, currentHolder))
                    .withAdListener(new com.google.android.gms.ads.AdListener() {
                        @Override
                        public void onAdClicked() {
                            final Activity activity = activityRef.get();
                            if (!UtilsCommon.isDead(activity))
                                AnalyticsEvent.adClickedInActivity(activity, source.adsId, null, null);
                            else
                                AnalyticsEvent.adClicked(appContext, "", source.adsId, null, null);
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError errorCode) {
                            // The error code and message are reduced to strings for analytics;
                            // either may be null.
                            AdMobUtils.logAdError(logTag, source.adsId, "NativeAd" + ((currentHolder != null) ? " RELOAD" : ""), errorCode);
                            final Pair<Integer, String> errorCodeAndMessage = errorCode == null
                                    ? null
                                    : AdHelper.getErrorCodeAndMessage(errorCode);
                            final String errorCodeStr;
                            final String errorMessage;
                            errorCodeStr = errorCodeAndMessage != null && errorCodeAndMessage.getFirst() != null
                                    ? Integer.toString(errorCodeAndMessage.getFirst())
                                    : null;
                            errorMessage = errorCodeAndMessage != null ? errorCodeAndMessage.getSecond() : null;
                            AnalyticsEvent.adLoadResult(appContext, source.adsId, 0, errorCodeStr, errorMessage);

                            loading.set(false);
                            addFailure(source, 1);
                            // The failure count was just raised to at least 1, so this call
                            // returns without loading, and isFailing below is true.
                            loadIfNeeded(source);
                            if (isFailing(source)) {
                                notifyListeners(source);
                            }
                        }

                        @Override
                        public void onAdOpened() {
                            // Openings are counted as clicks.
                            onAdClicked();
                        }
                    })
                    .withNativeAdOptions(
                            new NativeAdOptions.Builder()
                                    .setAdChoicesPlacement(
                                            Utils.isRtl(appContext)
                                                    ? NativeAdOptions.ADCHOICES_TOP_LEFT
                                                    : NativeAdOptions.ADCHOICES_TOP_RIGHT)
                                    .build())
                    .build();

            adLoader.loadAd(adRequest);
        } else {
            // Any provider other than "admob" goes through the Facebook NativeAd.
            final NativeAd nativeAd = new NativeAd(appContext, source.adsId);

            NativeAdListener listener = new NativeAdListener() {
                @Override
                public void onMediaDownloaded(com.facebook.ads.Ad ad) {
                }

                @Override
                public void onError(com.facebook.ads.Ad ad, AdError adError) {
                    AnalyticsEvent.adLoadResult(appContext, ad.getPlacementId(), 0, Integer.toString(adError.getErrorCode()), adError.getErrorMessage());

                    loading.set(false);
                    addFailure(source, 1);
                    loadIfNeeded(source);
                    if (isFailing(source)) {
                        notifyListeners(source);
                    }
                }

                @Override
                public void onAdLoaded(com.facebook.ads.Ad ad) {
                    AnalyticsEvent.adLoadResult(appContext, ad.getPlacementId(), 1, "", null);

                    final FBNativeAd adObject = new FBNativeAd(nativeAd);

                    if (currentHolder == null) {
                        // A first load adds a holder, while a reload swaps the ad inside the
                        // existing holder, so the list keeps its size.
                        getHolders(source).add(new AdCellHolder(adObject));
                    } else {
                        currentHolder.replaceAd(adObject);
                    }

                    loading.set(false);

                    // Clears failures for every source, so one success lets loadIfNeeded run again
                    // for all of them.
                    failuresBySource.clear();

                    // Chains the next request until the limit is reached; the loading flag was
                    // cleared just before so that this call can get through.
                    loadIfNeeded(source);

                    notifyListeners(source);

                    if (currentHolder != null) {
                        // After a replacement, checks for the next stale holder. Because only one
                        // request runs at a time, stale holders are refreshed one after another
                        // through this chain.
                        reloadStale();
                    }
                }

                @Override
                public void onAdClicked(com.facebook.ads.Ad ad) {
                    final Activity activity = activityRef.get();
                    if (!UtilsCommon.isDead(activity))
                        AnalyticsEvent.adClickedInActivity(activity, source.adsId, null, null);
                    else
                        AnalyticsEvent.adClicked(appContext, "", source.adsId, null, null);
                }

                @Override
                public void onLoggingImpression(com.facebook.ads.Ad ad) {
                }
            };

            nativeAd.loadAd(nativeAd.buildLoadAdConfig().withAdListener(listener).build());
        }
    }

    /**
     * With reload false, ads load into the holder's current manager. With reload true, they load
     * into nextAdsManager, created on demand with 2 or 4 ads, and it is swapped in only once
     * loaded, so the visible ads stay until then.
     */
    public final synchronized void loadScrollAds(final AdScrollHolder adHolder, final boolean reload) {
        final AdSource source = adHolder.source;

        if (loadingScroll.getAndSet(true)) {
            return;
        }

        AnalyticsEvent.adRequested(appContext, source.adsId);

        final NativeAdsManager adsManager;
        if (reload) {
            if (adHolder.nextAdsManager == null) {
                adHolder.nextAdsManager = new NativeAdsManager(
                        appContext,
                        adHolder.source.adsId,
                        UtilsCommon.isLowEndDevice(appContext) ? 2 : 4);
            }
            adsManager = adHolder.nextAdsManager;
        } else {
            adsManager = adHolder.adsManager;
        }

        adsManager.setListener(new NativeAdsManager.Listener() {
            @Override
            public void onAdError(AdError adError) {
                AnalyticsEvent.adLoadResult(appContext, source.adsId, 0, Integer.toString(adError.getErrorCode()), adError.getErrorMessage());

                loadingScroll.set(false);
                // addFailure makes isFailing true here, so listeners are notified.
                addFailure(source, 1);
                if (isFailing(source)) {
                    notifyListeners(source);
                } else {
                    loadScrollAds(adHolder, reload);
                }
            }

            @Override
            public void onAdsLoaded() {
                AnalyticsEvent.adLoadResult(appContext, source.adsId, 1, "", null);

                // The swap happens only when the new manager actually holds loaded ads; otherwise
                // the old manager stays in place.
                if (reload && adHolder.nextAdsManager != null && adHolder.nextAdsManager.isLoaded()) {
                    final NativeAdsManager prevAds = adHolder.adsManager;
                    adHolder.adsManager = adHolder.nextAdsManager;
                    adHolder.nextAdsManager = null;

                    // The parent of the old view is captured before the view is dropped, so the
                    // new ads can be inflated into the same container.
                    final ViewParent adContainer = adHolder.adView != null ? adHolder.adView.getParent() : null;
                    final ViewGroup itemView = adContainer instanceof ViewGroup ? (ViewGroup) adContainer : null;
                    adHolder.adView = null;

                    adHolder.releaseView();
                    // The previous manager's ads are cleared and destroyed after the swap, so the
                    // holder never points at destroyed ads.
                    adHolder.clearAds(prevAds);
                    adHolder.destroyAds(prevAds);
                    adHolder.loadedMillis = System.currentTimeMillis();

                    if (itemView != null && adHolder.inflaterRef != null) {
                        final LayoutInflater inflater = adHolder.inflaterRef.get();
                        if (inflater != null) {
                            try {
                                adHolder.inflateView(inflater, itemView, adHolder.position, adHolder.options);
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    }

                    // A newly swapped-in set counts as unshown, so reloadStale waits the one-hour
                    // period until it is shown.
                    adHolder.shown = false;
                }

                loadingScroll.set(false);

                failuresBySource.clear();

                notifyListeners(source);

                if (reload) {
                    reloadStale();
                }
            }
        });

        adsManager.loadAds(NativeAdBase.MediaCacheFlag.ALL);
    }

    /**
     * One failure is enough to block a source.
     */
    public boolean isFailing(AdSource source) {
        return getFailCount(source) >= 1;
    }

    public final void notifyListeners(final AdSource source) {
        // Listener callbacks always run on the main looper, whichever thread the ad SDK used for
        // its callback.
        new Handler(appContext.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (AdListener listener : listeners) {
                    listener.onAdsChanged(source);
                }
            }
        });
    }

    /**
     * A missing entry is stored as 0, so every source that is queried gets an entry.
     */
    public final int getFailCount(AdSource source) {
        Integer integer = failuresBySource.get(source);
        if (integer == null) {
            integer = 0;
            failuresBySource.put(source, integer);
        }
        return integer;
    }

    public final void addFailure(AdSource source, int count) {
        int cnt = getFailCount(source);
        failuresBySource.put(source, cnt + count);
        lastFailureMillis = System.currentTimeMillis();
    }

    /**
     * Example: a requested limit of 3 with maxPerSource 2 gives 2; a missing or zero request gives
     * 1.
     */
    public final int getLimit(AdSource source) {
        Integer integer = limitBySource.get(source);
        return Math.min(
                maxPerSource,
                integer != null && integer > 0 ? integer : 1);
    }

    /**
     * Creates and stores an empty list on first use, so callers can add to the result directly.
     */
    public final List<AdCellHolder> getHolders(AdSource source) {
        List<AdCellHolder> adCellHolders = holdersBySource.get(source);
        if (adCellHolders == null) {
            adCellHolders = new ArrayList<>();
            holdersBySource.put(source, adCellHolders);
        }

        return adCellHolders;
    }

    /**
     * Shown holders are stale after reloadIntervalMillis and unshown ones after one hour, measured
     * in wall-clock time from loadedMillis. Each stale holder calls a loader, but the in-flight
     * flags let only the first request through.
     */
    public void reloadStale() {
        for (Map.Entry<AdSource, List<AdCellHolder>> holdersBySourceEntry : holdersBySource.entrySet()) {
            final ListIterator<AdCellHolder> holdersIt = holdersBySourceEntry.getValue().listIterator();
            while (holdersIt.hasNext()) {
                final AdCellHolder holder = holdersIt.next();

                final long cacheTime = holder.shown
                        ? reloadIntervalMillis
                        : 3600_000;

                long now = System.currentTimeMillis();
                if (now - holder.loadedMillis >= cacheTime) {
                    loadAd2(holdersBySourceEntry.getKey(), holder);
                }
            }
        }

        for (Map.Entry<AdSource, AdScrollHolder> scrollHolderBySourceEntry : scrollHoldersBySource.entrySet()) {
            final AdScrollHolder holder = scrollHolderBySourceEntry.getValue();
            final long cacheTime = holder.shown
                    ? reloadIntervalMillis
                    : 3600_000;

            long now = System.currentTimeMillis();
            if (now - holder.loadedMillis >= cacheTime) {
                loadScrollAds(holder, true);
            }
        }
    }

    /**
     * Detaches cell views that belong to the given context or report no context. Scroll holders
     * release their view whatever its context.
     */
    public void releaseViews(Context context) {
        for (AdSource source : holdersBySource.keySet()) {
            List<AdCellHolder> holders = holdersBySource.get(source);
            if (UtilsCommon.isEmpty(holders)) {
                continue;
            }

            for (AdCellHolder holder : holders) {
                try {
                    if (holder != null && holder.adView != null) {
                        Context viewContext = holder.getViewContext();
                        if (viewContext == null || viewContext == context) {
                            holder.releaseView();
                            if (holder.nativeAd != null) {
                                // Detaches the ad from its view without destroying it, so the
                                // holder can be bound to a new view later.
                                holder.nativeAd.unregisterView(holder.adView);
                            }
                            holder.adView = null;
                        }
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        }

        for (AdSource source : scrollHoldersBySource.keySet()) {
            try {
                final AdScrollHolder holder = scrollHoldersBySource.get(source);
                holder.releaseView();
                holder.adView = null;
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }

    }

    public void releaseItemView(RecyclerView.ViewHolder viewHolder) {
        if (viewHolder instanceof TypedContentAdapter.AdItemHolder) {
            ((TypedContentAdapter.AdItemHolder) viewHolder).container.removeAllViews();
        } else if (viewHolder instanceof TypedContentAdapter.AdScrollItemHolder) {
            ((TypedContentAdapter.AdScrollItemHolder) viewHolder).container.removeAllViews();
        }
    }

    /**
     * Only attached children are visited; views already recycled by the RecyclerView are not
     * reached.
     */
    public void releaseRecyclerViews(RecyclerView recyclerView) {
        for (int i = 0, count = recyclerView.getChildCount(); i < count; i++) {
            final RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
            releaseItemView(viewHolder);
        }
    }

    /**
     * Receivers of onAdsChanged, which notifyListeners delivers on the main thread for the source
     * whose ads changed.
     */
    public interface AdListener {
        Context getContext();

        void onAdsChanged(final AdSource source);
    }
}
