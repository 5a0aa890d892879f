/*
 * Loads and keeps the app's ads, one field per slot, each built from the slot's unit of the
 * config. preloadAd either keeps a slot's current ad or destroys it and builds another through
 * createAd, which picks the class by the unit's type. chain lists a unit with its siblings, the
 * order in which failed units give way. The result slot differs: preloadResultAd builds every unit
 * of its chain at once into resultAds, and getResultAd picks the first that loaded.
 * processingNumber is shared by all of them: it is raised before each new result set and passed to
 * every ad created.
 */
package com.norvenia.photolab.ads;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.photolab.ads.interstitial.AdMobInterstitialAd;
import com.norvenia.photolab.ads.interstitial.AdMobSmartInterstitialAd;
import com.norvenia.photolab.ads.interstitial.InterstitialAd;
import com.norvenia.photolab.ads.interstitial.WebInterstitialAd;
import com.norvenia.photolab.ads.rect.RectAd;
import com.norvenia.photolab.ads.rect.WebPlacementRectAd;
import com.norvenia.photolab.ads.rect.WebViewRectAd;
import com.norvenia.photolab.models.AdSource;
import com.norvenia.photolab.models.AdType;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.stubs.IAdPreloadManager;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's one ad manager: per slot (processing, after-interstitial, postprocessing, construct,
 * post-download, fullscreen, exit) the ad of the config's unit, loaded ahead; a failed unit gives
 * way to its siblings in turn. Nothing loads while a subscription is owned.
 */
public class AdPreloadManager implements IAdPreloadManager {
    public static final String TAG = UtilsCommon.getTag(AdPreloadManager.class.getSimpleName());

    /**
     * Told when a rect ad has loaded: RectAd.onLoaded calls it, and showIn calls it at once for an
     * ad that has already loaded.
     */
    public interface Listener {
        void onAdLoaded(Ad ad);
    }

    /**
     * The application context, so a manager that outlives a screen holds no activity.
     */
    public final Context context;
    public AdSettingsWrapper afterInterstitialAd, afterInterstitialAdSecondary;
    public AdSettingsWrapper processingAd, processingAdSecondary;
    public AdSettingsWrapper postprocessingAd, postprocessingAdSecondary;
    public AdSettingsWrapper constructAd, constructAdSecondary;
    /**
     * interstitialAd holds the unit of loadFallback, postDownloadAd the smart unit, and
     * fullscreenAd the first result ad created, loaded or not.
     */
    public AdSettingsWrapper interstitialAd, postDownloadAd, fullscreenAd;
    public Listener processingListener, postprocessingListener, constructListener;
    /** The post-download interstitial (the smart unit when the config names one). */
    public InterstitialAd interstitial;
    public RectAd exitAd;
    /**
     * Raised only when an AdMob interstitial reports that it was shown.
     */
    public int shownInterstitialCount;
    /**
     * Passed to every ad that createAd builds; preloadResultAd raises it before each new set of
     * result units.
     */
    public int processingNumber;
    /** The result slot's units in order; the first loaded one is shown before the result. */
    public final List<InterstitialAd> resultAds = new ArrayList<>();

    public AdPreloadManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * True for null or a non-Ad, for an ad whose unit is no longer in the chain of the given
     * settings, and for a failed, expired (no remaining time) or shown non-reloadable ad. A shown
     * rect ad always needs a reload, since RectAd is never reloadable.
     */
    public static boolean isReloadNeeded(AdSettingsWrapper ad, Settings.Ads.AdSettings settings) {
        if (!(ad instanceof Ad) || !chain(settings).contains(ad.settings)) return true;
        Ad a = (Ad) ad;
        return a.isFailed() || a.getRemainingMillis() == 0 || (a.isShown() && !a.isReloadable());
    }

    public boolean isPairReloadNeeded(AdSettingsWrapper ad, AdSettingsWrapper secondary, Settings.Ads.AdSettings settings) {
        // Reloads only when both need it; a missing secondary counts as needing one, so the
        // primary alone decides.
        return isReloadNeeded(ad, settings) && (secondary == null || isReloadNeeded(secondary, settings));
    }

    /**
     * The unit first, then its siblings in order; a plain unit gives a one-item list and null
     * gives an empty one.
     */
    static List<Settings.Ads.AdSettings> chain(Settings.Ads.AdSettings settings) {
        List<Settings.Ads.AdSettings> list = new ArrayList<>();
        if (settings == null) return list;
        list.add(settings);
        if (settings instanceof ChildAdSettings) {
            for (Settings.Ads.AdSettings sibling : ((ChildAdSettings) settings).siblings) list.add(sibling);
        }
        return list;
    }

    /**
     * The slot's ad: the current one while it is loading or loaded, else a new one of the settings;
     * after a failure of one of the chain's units (not sticky), of the next unit.
     */
    public AdSettingsWrapper preloadAd(Settings.Ads.AdSettings settings, String desc, AdSettingsWrapper current,
                                       AdSettingsWrapper secondary, boolean force, String screenName, Listener listener) {
        // With no settings or while ads are prevented, the slot keeps what it has, even null.
        if (settings == null || UtilsCommon.shouldPreventAds(context)) return current;
        // force skips this check and always rebuilds.
        if (!force && !isReloadNeeded(current, settings)) return current;
        List<Settings.Ads.AdSettings> chain = chain(settings);
        Settings.Ads.AdSettings next = settings;
        // After a failure of one of the chain's units, the next unit is used, or the same unit
        // when it is sticky. For chain [A, B, C]: B failed gives C; C failed gives index 3, past
        // the end, so the failed ad stays. Any other reload (expired, shown, changed config)
        // starts over at the head unit.
        if (current instanceof Ad && ((Ad) current).isFailed() && chain.contains(current.settings)) {
            boolean sticky = current.settings instanceof ChildAdSettings && ((ChildAdSettings) current.settings).sticky;
            int i = chain.indexOf(current.settings) + (sticky ? 0 : 1);
            if (i >= chain.size()) return current;
            next = chain.get(i);
        }
        Log.d(TAG, "preload " + desc + " (id=" + next.id + ")");
        // The old ad is destroyed before the new one is built; when createAd returns null for an
        // unknown type, the slot ends up null.
        if (current != null) current.destroy();
        Ad ad = createAd(next, screenName);
        // A rect ad gets the slot's listener before init, so that its onLoaded can reach it; other
        // ads get onClose, as the result units do.
        if (ad instanceof RectAd) {
            ((RectAd) ad).listener = listener;
            ((RectAd) ad).init();
        } else if (ad != null) {
            ad.onClose();
        }
        return ad;
    }

    /**
     * Picks the class by the unit's type, ignoring case; an unknown or null type gives null. Every
     * ad gets the current processingNumber.
     */
    public Ad createAd(Settings.Ads.AdSettings settings, String screenName) {
        String type = settings.type;
        if ("smart_interstitial".equalsIgnoreCase(type)) {
            return new AdMobSmartInterstitialAd(context, settings, screenName, processingNumber);
        } else if ("interstitial".equalsIgnoreCase(type)) {
            return new AdMobInterstitialAd(context, settings, screenName, processingNumber);
        } else if ("preresult".equalsIgnoreCase(type)) {
            return new WebInterstitialAd(context, settings, screenName, processingNumber);
        } else if ("placement".equalsIgnoreCase(type)) {
            return new WebPlacementRectAd(context, settings, screenName, processingNumber);
        } else if ("rect".equalsIgnoreCase(type)) {
            return new WebViewRectAd(context, settings, screenName, processingNumber);
        }
        Log.w(TAG, "Unknown ad type " + type + " (id=" + settings.id + ")");
        return null;
    }

    @Override
    public void preload() {
        // Result units first, then the post-download interstitial.
        preloadResultAd();
        preload("interstitial");
    }

    /** Loads the post-download interstitial: the smart unit when the config has one, else the slot's unit. */
    public void preload(String slot) {
        // With a smart unit id in the config, a unit of type smart_interstitial is built for it on
        // each call; the slot's own unit is used only without one.
        String smartId = Settings.getPostDownloadSmartInterstitialId(context);
        if ("interstitial".equals(slot) && !TextUtils.isEmpty(smartId)) {
            Settings.Ads.AdSettings smart = new Settings.Ads.AdSettings();
            smart.type = "smart_interstitial";
            smart.provider = "admob";
            smart.unitId = smartId;
            postDownloadAd = preloadAd(smart, "post download ad", postDownloadAd, null, false, "download", null);
            interstitial = (InterstitialAd) postDownloadAd;
        } else {
            loadFallback(slot);
        }
    }

    /** Shows the loaded interstitial (see preload) over the app's screen in front. */
    public void showInterstitial() {
        // Only an AdMob interstitial is shown, and only over an activity that is an
        // ActivityOrFragment; otherwise nothing happens and the count stays.
        Activity activity = AnalyticsWrapper.getInstance(context).getCurrentActivity();
        if (interstitial instanceof AdMobInterstitialAd && activity instanceof ActivityOrFragment
                && ((AdMobInterstitialAd) interstitial).show((ActivityOrFragment) activity, null)) {
            shownInterstitialCount++;
        }
    }

    public void loadFallback(String slot) {
        // Every slot given here shares the one interstitialAd field, always under the screen name
        // download.
        interstitialAd = preloadAd(Settings.getAdSettings(context, slot), slot + " ad", interstitialAd, null, false, "download", null);
        interstitial = (InterstitialAd) interstitialAd;
    }

    /** Loads the units of the result slot, each of them, so that one that fails leaves the next. */
    public void preloadResultAd() {
        Settings.Ads.AdSettings settings = Settings.getAdSettings(context, "result");
        if (settings == null || UtilsCommon.shouldPreventAds(context)) return;
        // A ready result ad is kept. While any AdMob unit is still loading, the set is left alone,
        // so an ongoing load is not destroyed.
        if (getResultAd() != null) return;
        for (Ad ad : resultAds) if (ad instanceof AdMobInterstitialAd && ((AdMobInterstitialAd) ad).isLoading) return;
        // Otherwise the whole old set is destroyed and one ad is built per chain unit;
        // non-interstitial or unknown types are dropped, so resultAds may end up empty.
        for (Ad ad : resultAds) ad.destroy();
        resultAds.clear();
        processingNumber++;
        for (Settings.Ads.AdSettings unit : chain(settings)) {
            Ad ad = createAd(unit, getResultScreenName());
            if (ad instanceof InterstitialAd) {
                resultAds.add((InterstitialAd) ad);
                ad.onClose();
            }
        }
        // fullscreenAd is the head of the set, whether or not it loads.
        fullscreenAd = resultAds.isEmpty() ? null : resultAds.get(0);
    }

    /** The first of the result slot's ads that loaded. */
    public InterstitialAd getResultAd() {
        // Goes in chain order: with [A failed, B loaded] it returns B. It returns null when no ad
        // is loaded, not failed and passing canLoad.
        for (InterstitialAd ad : resultAds) {
            if (ad.isLoaded() && !ad.isFailed() && ad.canLoad()) return ad;
        }
        return null;
    }

    public AdType getResultAdType() {
        // INTERSTITIAL whenever a result ad is ready, else null.
        return getResultAd() != null ? AdType.INTERSTITIAL : null;
    }

    public boolean isInterstitialLoaded() {
        return getResultAd() != null;
    }

    /**
     * The processing slot reports the result slot's type.
     */
    public AdType getProcessingAdType() {
        return getResultAdType();
    }

    /** Loads the list's native ad cells of the config's native unit. */
    public void preloadNativeAd() {
        Settings.Ads.AdSettings settings = Settings.getAdSettings(context, "native");
        if (settings == null || UtilsCommon.shouldPreventAds(context)) return;
        // Only the unit's provider and unit id reach the AdCellFetcher instance's loadIfNeeded.
        AdCellFetcher.getInstance(context).loadIfNeeded(new AdSource(settings.provider, settings.unitId));
    }

    public void preloadExitAd() {
        // Gated by the config's exit flag; the slot's ad is held as a RectAd.
        if (!Settings.getAppExitEnabled(context)) return;
        exitAd = (RectAd) preloadAd(Settings.getAdSettings(context, "exit"), "exit rect ad", exitAd, null, false, "exit", null);
    }

    /** Loads the rect ads of the processing, postprocessing and constructor screens (see Ad.onLoadFailed for their reloads). */
    public void preloadProcessingAd() {
        // The processing slot uses the screen name processing; the postprocessing and construct
        // slots below use result.
        processingAd = preloadAd(getProcessingRectSettings(), "processing rect ad", processingAd, processingAdSecondary, false, getProcessingScreenName(), processingListener);
    }

    public void preloadPostprocessingAd() {
        postprocessingAd = preloadAd(getPostprocessingRectSettings(), "postprocessing rect ad", postprocessingAd, postprocessingAdSecondary, false, getResultScreenName(), postprocessingListener);
    }

    public void preloadConstructAd() {
        constructAd = preloadAd(getConstructRectSettings(), "construct rect ad", constructAd, constructAdSecondary, false, getResultScreenName(), constructListener);
    }

    /** The listener that shows a slot's rect ad in the screen's group once it has loaded; the slot's ad shows at once when it has. */
    public static Listener showIn(ActivityOrFragment screen, ViewGroup group, AdSettingsWrapper slotAd) {
        // Shows the ad only while the screen is alive and the group is still empty, so a later
        // load adds no second ad; the group is made visible only when show succeeds.
        Listener listener = ad -> {
            if (!screen.isDead() && group.getChildCount() == 0 && ((RectAd) ad).show(screen, group)) group.setVisibility(View.VISIBLE);
        };
        // An ad that has already loaded will not call onLoaded again, so the listener runs at
        // once. For a null or non-rect slot ad, the listener is only returned.
        if (slotAd instanceof RectAd) {
            ((RectAd) slotAd).listener = listener;
            if (isLoaded(slotAd)) listener.onAdLoaded((Ad) slotAd);
        }
        return listener;
    }

    /** The exit ad once it has loaded. */
    public RectAd getExitRectAd() {
        // Null until the exit ad has loaded without failing.
        return exitAd != null && exitAd.isLoaded() && !exitAd.isFailed() ? exitAd : null;
    }

    public Settings.Ads.AdSettings getProcessingRectSettings() {
        return Settings.getAdSettings(context, "processing");
    }

    public Settings.Ads.AdSettings getPostprocessingRectSettings() {
        return Settings.getAdSettings(context, "postprocessing");
    }

    public Settings.Ads.AdSettings getConstructRectSettings() {
        return Settings.getAdSettings(context, "construct");
    }

    public String getProcessingScreenName() {
        return "processing";
    }

    public String getResultScreenName() {
        return "result";
    }

    public int getProcessingNumber() {
        return processingNumber;
    }

    public boolean hasLoadedAd() {
        // True when the processing rect, the after-interstitial ad or a result ad is ready.
        return isLoaded(processingAd) || isLoaded(afterInterstitialAd) || getResultAd() != null;
    }

    static boolean isLoaded(AdSettingsWrapper ad) {
        // Null-safe through instanceof: null or a non-Ad counts as not loaded.
        return ad instanceof Ad && ((Ad) ad).isLoaded() && !((Ad) ad).isFailed();
    }
}
