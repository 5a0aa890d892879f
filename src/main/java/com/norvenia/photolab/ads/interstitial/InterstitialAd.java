/*
 * Base for full-screen ads. It adds an analytics event to the inherited reload step, reports no
 * cache lifetime, and defines the single-method Callback that subclasses fire when their ad
 * closes.
 */
package com.norvenia.photolab.ads.interstitial;

import android.content.Context;

import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.photolab.ads.Ad;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;

public abstract class InterstitialAd extends Ad {

    public InterstitialAd(Context context, Settings.Ads.AdSettings settings, String screenName, int position) {
        super(context, settings, screenName, position);
    }

    @Override
    public void scheduleReload(boolean failed) {
        // After the inherited reload step, sends a fullscreen_ads_shown event with the screen,
        // normalized unit id, placement, position and whether the ad was clicked ("1" or "0"). The
        // event is sent whether failed is true or false.
        super.scheduleReload(failed);
        VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
        EventParams.Builder builder = EventParams.newBuilder();
        builder.putString("activityName", screenName);
        builder.putString("unitId", AnalyticsEvent.normalizeName(settings.unitId));
        builder.putString("from", placement);
        builder.putInteger("adProcessingNumber", position);
        builder.putString("isClicked", clicked ? "1" : "0");
        manager.sendEvent("fullscreen_ads_shown", builder.build(), false);
    }

    @Override
    public long getCacheTimeMillis() {
        // Fixed at -1 for every full-screen ad, regardless of its settings.
        return -1;
    }

    @Override
    public abstract boolean isShown();

    /**
     * Lets a caller detach its Callback so that onClosed is no longer delivered to it.
     */
    public abstract void removeCallback(Callback callback);

    public interface Callback {
        void onClosed();
    }
}
