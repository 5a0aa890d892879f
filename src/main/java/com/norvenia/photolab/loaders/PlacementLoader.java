/*
 * Resolves a banner placement into something a view can show: a fetched HTML body, a local file or
 * asset URL, or an error message. loadInBackground first tries a live request when requestParams
 * are given, then the local copy for placements marked for preloading. After that it preloads the
 * placement under its lock and looks for a local copy again. Any failure in the live request is
 * logged and falls through to the local steps. onStartLoading forces a fresh load on every start.
 */
package com.norvenia.photolab.loaders;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.norvenia.photolab.models.Banner;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.services.WebBannerPreloaderService;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.network.OkHttpUtils;
import com.norvenia.stickers.loaders.BasicCoroutineLoader;
import com.norvenia.stickers.utils.UtilsCommon;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

public class PlacementLoader extends BasicCoroutineLoader<PlacementLoader.PlacementResult> {

    public static final String logTag = UtilsCommon.getTag(PlacementLoader.class.getSimpleName());
    public final Banner banner;
    /**
     * Null from the two-argument constructor. The live request runs only when this map is
     * non-empty.
     */
    public final HashMap<String, String> requestParams;

    public PlacementLoader(Context context, Banner banner) {
        super(context);
        this.banner = banner;
        this.requestParams = null;
    }

    public PlacementLoader(Context context, Banner banner, HashMap<String, String> requestParams) {
        super(context);
        this.banner = banner;
        this.requestParams = requestParams;
    }

    /**
     * Builds a log-style text from the message, an optional id and the placement. For example,
     * "Not loaded", "b1" and placement "home" give "Not loaded (id=b1, placement=home)".
     */
    public final String formatMessage(String message, String bannerId) {
        StringBuilder sb = new StringBuilder().append(message);
        sb.append(" (");
        if (bannerId != null) {
            sb.append("id=").append(bannerId).append(", ");
        }
        sb.append("placement=").append(banner.getPlacement());
        sb.append(")");
        return sb.toString();
    }

    /**
     * Looks for a local copy in this order: the cached file from the banner info, an assets file
     * matching that info's etag, then the placement's built-in asset. Returns null when none
     * applies or an unexpected error occurs. A failed getBannerInfo is logged and leaves only the
     * built-in asset as an option.
     */
    public final PlacementResult loadLocalPlacement() {
        Context context = getContext();

        Banner.BannerInfo bannerInfo = null;
        try {
            try {
                bannerInfo = banner.getBannerInfo(context);
            } catch (Throwable t) {
                t.printStackTrace();
                AnalyticsUtils.logMessage("Error placement=" + banner.getPlacement());
                AnalyticsUtils.logException(t, context);
            }

            if (bannerInfo != null && bannerInfo.cacheFile != null) {
                // try load cached
                try {
                    if (bannerInfo.cacheFile.exists()) {
                        String bannerId = bannerInfo.id;
                        formatMessage("Placement loaded from cache", bannerId);
                        return PlacementResult.ofUrl(
                                "file://" + bannerInfo.cacheFile.getAbsolutePath(), bannerId);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                    AnalyticsUtils.logMessage(
                            "Error placement="
                                    + banner.getPlacement()
                                    + ", cacheFile="
                                    + bannerInfo.cacheFile);
                    AnalyticsUtils.logException(t, context);
                }
            }

            // The etag-specific asset is checked only when the placement has a bundled asset, and
            // it is preferred over the generic built-in link.
            if (banner.hasAssetsFile(context)) {
                // load bundled to apk
                if (bannerInfo != null
                        && !TextUtils.isEmpty(bannerInfo.etag)
                        && Banner.hasAssetsFile(context, banner.getPlacement(), bannerInfo.etag)) {
                    String bannerId = bannerInfo.id;
                    formatMessage("Placement loaded from assets", bannerId);
                    return PlacementResult.ofUrl(
                            Banner.buildAssetsWebLink(bannerInfo.etag), bannerId);
                }
                formatMessage("Built-in banner loaded", null);
                return PlacementResult.ofUrl(banner.buildAssetsWebLink(context), null);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            AnalyticsUtils.logException(e, context);
        }

        return null;
    }

    @Override
    public PlacementResult loadInBackground() {
        Context context = getContext();

        if (!UtilsCommon.isEmpty(requestParams)) {
            okhttp3.Response response = null;
            ResponseBody body = null;
            try {
                // Request params are added to the head request URL as query parameters, and
                // entries with an empty key or value are skipped.
                Uri.Builder uriBuilder = Uri.parse(banner.buildHeadRequestUrl(context)).buildUpon();
                for (Map.Entry<String, String> entry : requestParams.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                        uriBuilder.appendQueryParameter(key, value);
                    }
                }
                String url = uriBuilder.build().toString();
                okhttp3.Request request = new okhttp3.Request.Builder().url(url).build();
                OkHttpClient client = OkHttpUtils.getClient(context);
                // Settings supplies the client used here, with the web banner request timeout
                // applied.
                client = Settings.setWebProBannerRequestTimeout(context, client);
                okhttp3.Call call = client.newCall(request);
                response = call.execute();

                int responseCode = response.code();
                // OkHttp counts a 204 as successful, so no fill is checked separately after the
                // failure case; both return an error result.
                if (!response.isSuccessful()) {
                    String message = "Banner (placement=" + banner.getPlacement() + ") " + responseCode + " " + response.message();
                    Log.e(logTag, message);
                    return PlacementResult.ofError(message);
                } else if (responseCode == 204) {
                    String message = "Banner (placement=" + banner.getPlacement() + ") no fill";
                    return PlacementResult.ofError(message);
                } else {
                    body = response.body();
                }
                String responseString = body != null ? body.string() : null;
                // A body that checkBannerBody rejects with -1 becomes an error instead of being
                // shown.
                if (AnalyticsEvent.checkBannerBody(responseString) == -1) {
                    String msg = "Banner (placement=" + banner.getPlacement() + ") is fake!";
                    return PlacementResult.ofError(msg);
                }
                // The banner id comes from the optional Banner-Id header and may be null.
                String bannerId = response.header("Banner-Id", null);
                MediaType mt = body != null ? body.contentType() : null;
                // The charset comes from the content type and defaults to UTF-8; getMimeType
                // receives text/html as its fallback.
                Charset charset = mt != null ? mt.charset(StandardCharsets.UTF_8) : null;
                String mimeType = OkHttpUtils.getMimeType(mt, "text/html");
                String charsetName = charset != null ? charset.toString() : "utf-8";
                return new PlacementResult(url, responseString, bannerId, mimeType, charsetName, null);
            } catch (Throwable t) {
                t.printStackTrace();
                AnalyticsUtils.logMessage("Error placement=" + banner.getPlacement() + ", params=" + requestParams);
                AnalyticsUtils.logException(t, context);
            } finally {
                // Body and response are closed on every path, including the early error returns.
                UtilsCommon.closeSilently(body);
                UtilsCommon.closeSilently(response);
            }
        }

        // Preloaded placements listed in the preload order try their local copy before any preload
        // starts.
        if (banner.isActiveToShow(context)
                && banner.isPreloaded()
                && Utils.contains(Settings.getPlacementsPreloadOrder(getContext()), banner.getPlacement())) {
            PlacementResult result = loadLocalPlacement();
            if (result != null && !PlacementResult.isEmpty(result)) {
                return result;
            }
        }

        String placement = banner.getPlacement();
        // There is one lock per placement. The caller that gets it runs the preload, while others
        // block until it is released and then go on, so a preload already running is awaited
        // rather than repeated.
        Lock lock = WebBannerPreloaderService.getLock(placement);
        if (lock.tryLock()) {
            try {
                WebBannerPreloaderService.preload(context, placement);
            } finally {
                lock.unlock();
            }
        } else {
            lock.lock();
            lock.unlock();
        }

        PlacementResult result;
        // After preloading, an inactive banner is reported as no fill, and an active one without a
        // local copy as not loaded.
        if (banner.isActiveToShow(context)) {
            result = loadLocalPlacement();
            if (result != null && !PlacementResult.isEmpty(result)) {
                return result;
            }
            Log.e(logTag, formatMessage("Banner not loaded", null));
            result = PlacementResult.ofError("Banner not loaded");
        } else {
            String msg = "Banner (placement=" + banner.getPlacement() + ")" + " no fill";
            result = PlacementResult.ofError(msg);
        }

        return result;
    }

    @Override
    public void onStartLoading() {
        super.onStartLoading();
        // forceLoad runs on every start, after the base class's start handling.
        forceLoad();
    }

    /**
     * Carries either a URL with an optional body, id, MIME type and charset, or only an error
     * message.
     */
    public static class PlacementResult {
        public final String url;
        public final String body;
        public final String bannerId;
        public final String error;
        public final String mimeType;
        public final String charset;

        public PlacementResult(String url, String body, String bannerId, String mimeType, String charset, String error) {
            this.url = url;
            this.body = body;
            this.mimeType = mimeType;
            this.charset = charset;
            this.bannerId = bannerId;
            this.error = error;
        }

        /**
         * Local results set only url and bannerId.
         */
        public static PlacementResult ofUrl(String url, String bannerId) {
            return new PlacementResult(url, null, bannerId, null, null, null);
        }

        public static PlacementResult ofError(String message) {
            return new PlacementResult(null, null, null, null, null, message);
        }

        /**
         * Treats a result with an error or without a URL as empty. Live responses carry their
         * request URL, so they count as non-empty.
         */
        public static boolean isEmpty(PlacementResult res) {
            return res.error != null || TextUtils.isEmpty(res.url);
        }
    }
}
