/*
 * Base type for one preloaded ad. It records when the ad loaded and when it was shown, using
 * SystemClock uptime, and from those derives how long the ad stays usable and whether it may load
 * again. Reloads go through rescheduleLoadRunnable on the shared main-thread handler. onLoaded
 * posts that runnable to run 30 minutes later, and onShown and onClick cancel it. When a load
 * fails, onLoadFailed marks the ad failed and then, on the main thread, works out which
 * AdPreloadManager slot holds this instance. It asks the manager to preload a replacement for that
 * slot.
 */
package com.norvenia.photolab.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.norvenia.photolab.models.AdType;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.stubs.IAdPreloadManager;
import com.norvenia.photolab.utils.AdHelper;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.Objects;

public abstract class Ad extends AdSettingsWrapper {
    /**
     * One handler shared by every ad, so removeCallbacks in onShown and onClick can cancel a
     * rescheduleLoadRunnable that onLoaded or scheduleReload posted earlier.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Context context;
    public final String placement;
    public final int position;
    public String screenName;
    /**
     * -1 means not loaded yet; isLoaded only tests for a value above zero, and onLoaded sets an
     * uptime value.
     */
    public long loadedAtMillis = -1;
    /**
     * -1 means never shown; onShown sets it to the uptime at display, which starts the after-shown
     * cache period in getRemainingMillis.
     */
    public long shownAtMillis = -1;
    public boolean failed = false;
    /**
     * Set by scheduleReload and cleared again only by onShown.
     */
    public boolean scheduled = false;
    public boolean clicked = false;

    public Ad(Context context, Settings.Ads.AdSettings settings, String placement, int position) {
        super(settings);
        this.context = context;
        this.placement = placement;
        this.position = position;
    }

    public void logEvent(String type) {
        AnalyticsEvent.adClicked(context, type, settings.unitId, placement, position);
    }

    /**
     * A value of zero or less makes a shown ad expire at once, because getRemainingMillis then
     * uses an end time of 0.
     */
    public long getCacheTimeMillis() {
        return Settings.getAdsAfterShownCacheTimeMillis(context);
    }

    /**
     * Returns -1 when not loaded, 0 when expired, otherwise the milliseconds left. Example: shown
     * at uptime 100000 with a 60000 cache gives an end of 160000; at uptime 150000 it returns
     * 10000, and at 159500 the 500 left is below one second and becomes 0.
     */
    final public long getRemainingMillis() {
        if (!isLoaded()) return -1;
        long endMillis;
        if (isShown()) {
            final long cacheTime = getCacheTimeMillis();
            endMillis = cacheTime > 0 ? shownAtMillis + cacheTime : 0;
        } else {
            // A loaded but not shown ad expires after 30 minutes
            endMillis = loadedAtMillis + 1800000L;
        }
        long result = endMillis - SystemClock.uptimeMillis();
        // Anything under one second counts as expired, so the ad is not kept for a sub-second
        // remainder.
        return result < 1_000 ? 0 : result;
    }

    /**
     * An ad that is not loaded returns -1 from getRemainingMillis, so it counts as not expired.
     */
    public boolean isNotExpired() {
        return getRemainingMillis() != 0;
    }

    public boolean isScheduled() {
        return scheduled;
    }

    public boolean isFailed() {
        return failed;
    }

    public boolean isLoaded() {
        return loadedAtMillis > 0;
    }

    public boolean isShown() {
        return shownAtMillis > 0;
    }

    /**
     * Loadable only if it has not failed, is unshown or reloadable, and is not expired. An
     * unloaded ad passes the expiry check because its remaining time is -1.
     */
    public boolean canLoad() {
        return !failed && (!isShown() || isReloadable()) && getRemainingMillis() != 0;
    }

    public void onClose() {
        clicked = false;
        logClose();
    }

    /**
     * Cancels the pending timed reload so a clicked ad is not swapped out. The screen name logged
     * is the one stored by the last onShown.
     */
    public void onClick() {
        clicked = true;
        mainHandler.removeCallbacks(rescheduleLoadRunnable);
        logEvent(screenName);
    }

    /**
     * With immediately set, only the scheduled flag is raised and nothing runs. Otherwise a
     * loadable, unexpired ad posts the reload for its remaining lifetime, and in every other case
     * the reload runs at once.
     */
    public void scheduleReload(boolean immediately) {
        scheduled = true;
        if (!immediately) {
            boolean post = false;
            long delay = 0;
            if (canLoad()) {
                delay = getRemainingMillis();
                if (delay != 0) {
                    mainHandler.postDelayed(rescheduleLoadRunnable, delay);
                    post = true;
                }
            }

            if (!post) {
                rescheduleLoadRunnable.run();
            }
        }
    }

    /**
     * Marks the ad failed, logs and reports the error, and lets the subclass prepare a reload. It
     * then posts the slot lookup to the main handler.
     */
    public void onLoadFailed(Integer code, String message) {
        failed = true;
        Log.e(AdPreloadManager.TAG, "ad (id=" + settings.id + ") onFail: " + code + " " + message);
        logFailure(code, message);
        prepareReload();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final IAdPreloadManager preloadManager = AdHelper.getAdManager(context);
                if (preloadManager instanceof AdPreloadManager) {
                    final AdPreloadManager manager = (AdPreloadManager) preloadManager;
                    final AdSettingsWrapper failedAd = Ad.this;
                    // No replacement is requested while the device is offline.
                    if (!UtilsCommon.isOnline(manager.context)) {
                        return;
                    }
                    // Slots are matched by identity against the manager's current fields, so an ad
                    // that was already replaced in its slot matches none of them.
                    if (failedAd == manager.afterInterstitialAd) {
                        if (manager.getProcessingAdType() == AdType.INTERSTITIAL) {
                            final Settings.Ads.AdSettings rectSettings = manager.getProcessingRectSettings();
                            if (rectSettings != null
                                    && AdPreloadManager.isReloadNeeded(manager.afterInterstitialAd, rectSettings)) {
                                final Settings.Ads.AdSettings failedSettings = failedAd.settings;
                                // A sticky ChildAdSettings keeps its own settings for the retry;
                                // any other settings fall back to the processing rect settings.
                                manager.afterInterstitialAd = manager.preloadAd(
                                        failedSettings instanceof ChildAdSettings && ((ChildAdSettings) failedSettings).sticky
                                                ? failedSettings : rectSettings,
                                        "after interstitial processing rect ad", manager.afterInterstitialAd,
                                        manager.afterInterstitialAdSecondary, true, manager.getProcessingScreenName(),
                                        manager.processingListener);
                            }
                        }
                    } else if (failedAd == manager.processingAd) {
                        final Settings.Ads.AdSettings rectSettings = manager.getProcessingRectSettings();
                        if (rectSettings != null
                                && manager.isPairReloadNeeded(manager.processingAd, manager.processingAdSecondary, rectSettings)) {
                            Settings.Ads.AdSettings failedSettings = failedAd.settings;
                            // The processing slot is stricter: it keeps the failed settings only
                            // when they are sticky ChildAdSettings with exactly one sibling.
                            if (!(failedSettings instanceof ChildAdSettings)
                                    || !((ChildAdSettings) failedSettings).sticky
                                    || ((ChildAdSettings) failedSettings).siblings.length != 1) {
                                failedSettings = rectSettings;
                            }
                            manager.processingAd = manager.preloadAd(failedSettings, "processing rect ad",
                                    manager.processingAd, manager.processingAdSecondary, true,
                                    manager.getProcessingScreenName(), manager.processingListener);
                        }
                    } else if (failedAd == manager.postprocessingAd) {
                        final Settings.Ads.AdSettings rectSettings = manager.getPostprocessingRectSettings();
                        if (rectSettings != null
                                && manager.isPairReloadNeeded(manager.postprocessingAd, manager.postprocessingAdSecondary, rectSettings)) {
                            final Settings.Ads.AdSettings failedSettings = failedAd.settings;
                            manager.postprocessingAd = manager.preloadAd(
                                    failedSettings instanceof ChildAdSettings && ((ChildAdSettings) failedSettings).sticky
                                            ? failedSettings : rectSettings,
                                    "postprocessing rect ad", manager.postprocessingAd,
                                    manager.postprocessingAdSecondary, true, manager.getResultScreenName(),
                                    manager.postprocessingListener);
                        }
                    } else if (failedAd != manager.interstitialAd) {
                        // Interstitial failures skip this whole branch, so no replacement is
                        // requested for them here.
                        if (failedAd == manager.constructAd) {
                            final Settings.Ads.AdSettings rectSettings = manager.getConstructRectSettings();
                            if (rectSettings != null
                                    && manager.isPairReloadNeeded(manager.constructAd, manager.constructAdSecondary, rectSettings)) {
                                final Settings.Ads.AdSettings failedSettings = failedAd.settings;
                                manager.constructAd = manager.preloadAd(
                                        failedSettings instanceof ChildAdSettings && ((ChildAdSettings) failedSettings).sticky
                                                ? failedSettings : rectSettings,
                                        "construct rect ad", manager.constructAd, manager.constructAdSecondary, true,
                                        manager.getResultScreenName(), manager.constructListener);
                            }
                        } else {
                            final AdSettingsWrapper postDownloadAd = manager.postDownloadAd;
                            if (failedAd == postDownloadAd) {
                                // A post-download failure loads the interstitial fallback only
                                // when its unit id equals the configured post-download smart
                                // interstitial id.
                                if (Objects.equals(postDownloadAd.settings.unitId,
                                        Settings.getPostDownloadSmartInterstitialId(manager.context))) {
                                    manager.loadFallback("interstitial");
                                }
                            } else if (failedAd != manager.fullscreenAd) {
                                // Failures of the fullscreen ad are ignored silently; only ads
                                // matching no slot are logged as unknown.
                                Log.e(AdPreloadManager.TAG, "Unknown failed ad " + failedAd.settings.id);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Shared reload task: it lets the subclass reset through prepareReload and then calls
     * AdHelper.getAdManager(context), whose result is not used here.
     */
    public final Runnable rescheduleLoadRunnable = new Runnable() {

        @Override
        public void run() {
            prepareReload();
            AdHelper.getAdManager(context);
        }
    };

    /**
     * Records the load time and posts the reload 30 minutes out, the same span getRemainingMillis
     * gives an unshown ad. logShown reports a successful load result.
     */
    public void onLoaded() {
        loadedAtMillis = SystemClock.uptimeMillis();
        mainHandler.postDelayed(rescheduleLoadRunnable, 1800000L);
        clicked = false;
        logShown();
    }

    /**
     * Takes the screen name from the owner of the activity or fragment and starts the after-shown
     * period. It clears the flags and cancels the 30-minute reload posted by onLoaded.
     */
    public void onShown(ActivityOrFragment activityOrFragment) {
        screenName = AnalyticsUtils.getScreenName(activityOrFragment.getOwner());
        shownAtMillis = SystemClock.uptimeMillis();
        scheduled = false;
        clicked = false;
        mainHandler.removeCallbacks(rescheduleLoadRunnable);
    }

    /**
     * Reports load result status 1 for the unit, with no error code or message.
     */
    public void logShown() {
        AnalyticsEvent.adLoadResult(context, settings.unitId, 1, null, null);
    }

    public void logFailure(Integer code, String message) {
        // Reports load result status 0, with the code as a decimal string or null when absent.
        AnalyticsEvent.adLoadResult(context, settings.unitId, 0, code != null ? Integer.toString(code) : null, message);
    }

    /**
     * On close, records an ad-requested event for this unit.
     */
    public void logClose() {
        AnalyticsEvent.adRequested(context, settings.unitId);
    }

    /**
     * Consulted by canLoad to decide whether an ad that was already shown may load again.
     */
    abstract public boolean isReloadable();

    /**
     * Called by rescheduleLoadRunnable before every timed reload and by onLoadFailed after a
     * failure.
     */
    abstract public void prepareReload();
}
