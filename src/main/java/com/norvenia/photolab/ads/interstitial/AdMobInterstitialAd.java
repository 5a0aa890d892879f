/*
 * Loads and shows one Google Mobile Ads interstitial, accepting only settings whose type is
 * interstitial and whose provider is admob. onClose starts a load when nothing is held or pending.
 * LoadListener stores the loaded ad and attaches AdContentListener, and show presents the ad and
 * remembers the caller's Callback. AdContentListener drops the held ad once it is shown, dismissed
 * or fails to show, and reports dismissal or a failed show to that Callback. isLoading and
 * interstitialAd together block overlapping loads.
 */
package com.norvenia.photolab.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.AdHelper;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;
import com.norvenia.stickers.utils.UtilsCommon;

import java.security.InvalidParameterException;

import kotlin.Pair;

public class AdMobInterstitialAd extends InterstitialAd {
    public static final String TAG = UtilsCommon.getTag(AdMobInterstitialAd.class.getSimpleName());

    /**
     * Set by show and never cleared in this class, so an instance displays its ad at most once.
     */
    public boolean isShown;
    public boolean isLoading;
    public com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd;
    public Callback callback;

    public AdMobInterstitialAd(Context context, Settings.Ads.AdSettings settings, String screenName, int position) {
        super(context, settings, screenName, position);
        validateSettings();
    }

    @Override
    public void prepareReload() {
        // Dropping the held ad lets the next onClose pass its guard and load again.
        this.interstitialAd = null;
    }

    @Override
    public boolean isShown() {
        return isShown;
    }

    @Override
    public void onClose() {
        // Starts a load only when no request is in flight, no ad object is held, nothing is
        // reported loaded and the ad has not failed.
        if (!isLoading && interstitialAd == null && !isLoaded() && !this.failed) {

            String unitId = settings.unitId;

            try {
                AdManagerAdRequest request = AdHelper.createAdRequest(context);
                // Without a request, the method returns before super.onClose and before setting
                // isLoading, so a later onClose can try again.
                if(request == null) {
                    return;
                }
                super.onClose();
                isLoading = true;
                com.google.android.gms.ads.interstitial.InterstitialAd.load(context, unitId, request, new LoadListener());
            } catch (Throwable ex) {
                // A load attempt that throws resets the loading state so later calls are not
                // blocked; the exception is logged rather than propagated.
                interstitialAd = null;
                isLoading = false;
                AnalyticsUtils.logException(ex, context);
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onLoaded() {
        super.onLoaded();
    }

    @Override
    public boolean isReloadable() {
        return false;
    }

    @Override
    public void removeCallback(Callback callback) {
        // Identity check, so a caller cannot clear a callback that a later show has replaced.
        if (this.callback == callback) {
            this.callback = null;
        }
    }

    public void validateSettings() {
        // Case-insensitive match on both fields; any other combination makes the constructor throw
        // InvalidParameterException.
        if (!"interstitial".equalsIgnoreCase(settings.type)
                || !"admob".equalsIgnoreCase(settings.provider)) {
            throw new InvalidParameterException("This loader can't load ad (id=" + settings.id + ", type=" + settings.type + ", provider=" + settings.provider + ")");
        }
    }

    public String getTag() {
        return TAG;
    }

    public boolean show(ActivityOrFragment activityOrFragment, Callback callback) {
        // Needs a held ad object, the loaded state and no earlier show; otherwise it returns false
        // and leaves the stored callback unchanged.
        if (interstitialAd != null && isLoaded() && !isShown) {
            Activity activity = activityOrFragment.getActivity();
            interstitialAd.show(activity);

            isShown = true;
            this.callback = callback;
            onShown(activityOrFragment);
            return true;
        }

        return false;
    }

    public class LoadListener extends InterstitialAdLoadCallback {

        @Override
        public void onAdLoaded(com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd) {
            isLoading = false;
            AdMobInterstitialAd.this.interstitialAd = interstitialAd;
            interstitialAd.setFullScreenContentCallback(new AdContentListener());
            AdMobInterstitialAd.this.onLoaded();
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            isLoading = false;
            // A null error still reports the failure, just with a null code and message.
            Pair<Integer, String> errorData = loadAdError == null ? null : AdHelper.getErrorCodeAndMessage(loadAdError);
            onLoadFailed(errorData == null ? null : errorData.getFirst(), errorData == null ? null : errorData.getSecond());
            // Clears the outer field, since the callback's parameter is named loadAdError.
            interstitialAd = null;
        }
    }

    public class AdContentListener extends FullScreenContentCallback {

        @Override
        public void onAdImpression() {
            super.onAdImpression();
        }

        @Override
        public void onAdClicked() {
            onClick();
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            getTag();
            // Dismissal is the only path in this class that calls scheduleReload, which also sends
            // the base class's analytics event.
            scheduleReload(false);
            interstitialAd = null;
            if (callback != null) {
                callback.onClosed();
            }
        }

        @Override
        public void onAdShowedFullScreenContent() {
            // Drops the reference once the ad is on screen; show has already set isShown, and the
            // null field lets a later onClose load again.
            interstitialAd = null;
            getTag();
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            getTag();
            interstitialAd = null;
            // A failed show still reports onClosed so the caller can continue, but no reload is
            // scheduled.
            if (callback != null) {
                callback.onClosed();
            }
        }
    }
}
