/*
 * Links Ad to AdPreloadManager for rect ads: the listener set by preloadAd or showIn is called
 * from onLoaded, and isReloadable returning false makes a shown rect ad count as needing a reload.
 * Subclasses load and place the ad; init clears the failure flag, onFailed goes to onLoadFailed,
 * destroy goes to release and show goes to addToGroup.
 */
package com.norvenia.photolab.ads.rect;

import android.content.Context;
import android.view.ViewGroup;

import com.norvenia.photolab.ads.AdPreloadManager;
import com.norvenia.photolab.ads.Ad;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;

/** A rectangle ad placed into a ViewGroup of a screen: init() loads it, addToGroup shows it. */
public abstract class RectAd extends Ad {
    /** The ad's kind for analytics: 1 for a rect ad. */
    public final int adType = 1;
    public boolean active;
    /**
     * Set by AdPreloadManager before init, or later by showIn; may be null.
     */
    public AdPreloadManager.Listener listener;

    public RectAd(Context context, Settings.Ads.AdSettings adSettings, String placement, int displayNumber) {
        super(context, adSettings, placement, displayNumber);
    }

    public void init() {
        failed = false;
    }

    public void onFailed(Integer code, String message) {
        onLoadFailed(code, message);
    }

    @Override
    public void onLoaded() {
        // The listener is called only after the base class has handled the load.
        super.onLoaded();
        if (listener != null) listener.onAdLoaded(this);
    }

    public boolean wasShown() {
        return isShown();
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public boolean isReloadable() {
        return false;
    }

    @Override
    public void prepareReload() {
    }

    @Override
    public void destroy() {
        release();
    }

    public boolean show(ActivityOrFragment frag, ViewGroup v) {
        return addToGroup(frag, v);
    }

    public abstract void destroyView(ViewGroup v);

    public abstract boolean addToGroup(ActivityOrFragment frag, ViewGroup v);

    public abstract void onResume(ViewGroup v);

    public abstract void onPause(ViewGroup v);

    public abstract void release();

    public abstract boolean isReady();

    public abstract void onJsAction(String jsUri);

    public abstract void onCloseRequest();

    public abstract void onContentShown();

    public abstract void onPageError(Integer errorCode, String errorMessage);
}
