/*
 * Rect ad whose web content URL comes from a PlacementLoader rather than a direct HTTP fetch.
 * loadContent keeps the web view, starts a fresh loader for the placement's Banner, and registers
 * a ContentObserver once so that changes under the preloader service's content URI reload the
 * placement. onLoadComplete either loads the returned URL into the kept web view or resets and
 * reports failure. reset and release extend the base teardown.
 */
package com.norvenia.photolab.ads.rect;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.Loader;

import com.norvenia.photolab.controls.webview.WebViewEx;
import com.norvenia.photolab.loaders.PlacementLoader;
import com.norvenia.photolab.models.Banner;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.services.WebBannerPreloaderService;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import unnamed.WebPlacementRectAdTask;

public class WebPlacementRectAd extends WebViewRectAd implements Loader.OnLoadCompleteListener {
    public static final String TAG = UtilsCommon.getTag(WebPlacementRectAd.class.getSimpleName());

    /**
     * Built once from the placement name; every PlacementLoader created in loadContent receives
     * this same Banner.
     */
    public final Banner banner;
    public PlacementLoader placementLoader;
    public String placementId;
    public WebViewEx loadedWebView;
    public ContentObserver contentObserver;

    public WebPlacementRectAd(Context context, @NonNull Settings.Ads.AdSettings adSettings, String placementName, int displayNumber) {
        super(context, adSettings, placementName, displayNumber);
        banner = new Banner(placementName, context);
    }

    @Override
    public void reset() {
        super.reset();

        // Runs after the base reset has already dropped the web view and refs; the task starts
        // only for an ad that was shown and has received a placement id from a load result.
        if (wasShown() && !TextUtils.isEmpty(placementId)) {
            new Thread(new WebPlacementRectAdTask(this), "VM-WebPlRectAd").start();
        }
    }

    @Override
    public String getAdId() {
        // Null until the first successful placement result; it then holds that result's banner id
        // instead of the settings id the base class returns.
        return placementId;
    }

    @Override
    public void loadContent(WebViewEx webView) {
        loadedWebView = webView;
        // Detaching the previous loader keeps results from an earlier load from reaching this ad.
        if (placementLoader != null) {
            placementLoader.unregisterListener(this);
        }
        placementLoader = new PlacementLoader(context, banner);
        placementLoader.registerListener(1351152121, this);
        placementLoader.forceLoad();

        // Created only once per ad; later changes reload whichever loader is current at that
        // moment.
        if (contentObserver == null) {
            contentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public boolean deliverSelfNotifications() {
                    return false;
                }

                @Override
                public void onChange(boolean selfChange) {
                    if (placementLoader != null) {
                        placementLoader.forceLoad();
                    }
                }
            };

            context.getContentResolver().registerContentObserver(WebBannerPreloaderService.getContentUri(), true, contentObserver);
        }
    }

    @Override
    public void onLoadComplete(@NonNull Loader loader, @Nullable Object data) {
        PlacementLoader.PlacementResult result = (PlacementLoader.PlacementResult) data;
        // A missing web view, result or URL counts as a failure; the result's error text is passed
        // on when a result exists.
        if (loadedWebView == null || result == null || TextUtils.isEmpty(result.url)) {
            reset();
            onFailed(null, result == null? null : result.error);
            return;
        }

        placementId = result.bannerId;

        try {
            loadedWebView.loadUrl(result.url);
            // The web view becomes the ad's view only after loadUrl returns, so a throwing load
            // leaves webView null after reset.
            webView = loadedWebView;
        } catch (Throwable e) {
            reset();
            e.printStackTrace();
            AnalyticsUtils.logException(e, context);
            onFailed(null, e.getMessage());
        }
    }

    @Override
    public void release() {
        // The base release ends in reset, which dispatches to the override here, so the background
        // task may start before the loader is detached.
        super.release();

        if (placementLoader != null) {
            placementLoader.unregisterListener(this);
            placementLoader = null;
        }

        if(contentObserver != null){
            context.getContentResolver().unregisterContentObserver(contentObserver);
        }
    }
}
