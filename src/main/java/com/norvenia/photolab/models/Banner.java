package com.norvenia.photolab.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.norvenia.photolab.models.config.Settings;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * A web banner placement. The config names the active placements and the URL each is fetched from;
 * a preloaded copy (BannerInfo: its id, etag and cached file, as the preloader stored them) or a
 * copy bundled in the assets stands in when the live request gives nothing.
 */
public class Banner implements Parcelable {

    public static final String EXTRA = "banner";
    /** Where the preloader keeps what it stored per placement: "<placement>_id", "<placement>_etag". */
    public static final String PREFS_NAME = "web_banners";
    public static final String ASSETS_DIR = "banners";

    private final String placement;
    private final boolean preloaded;
    private final boolean allowShowInProApp;

    /** A placement of the config, served by the preloader; shown to subscribers only if the config allows it. */
    public Banner(String placement, Context context) {
        this.placement = placement;
        this.preloaded = true;
        Settings.WebBanner config = Settings.getWebBanner(context, placement);
        this.allowShowInProApp = !UtilsCommon.shouldPreventAds(context) || (config != null && config.getShowInProApp());
    }

    public Banner(String placement, boolean preloaded) {
        this.placement = placement;
        this.preloaded = preloaded;
        this.allowShowInProApp = true;
    }

    public String getPlacement() {
        return placement;
    }

    public boolean isPreloaded() {
        return preloaded;
    }

    public static boolean checkAllowShowInProApp(Banner banner) {
        return banner.allowShowInProApp;
    }

    /** Active: the config lists the placement. */
    public static boolean isActiveToShow(Context context, String placement) {
        return Settings.getWebBanner(context, placement) != null;
    }

    public boolean isActiveToShow(Context context) {
        return isActiveToShow(context, placement);
    }

    public String buildHeadRequestUrl(Context context) {
        Settings.WebBanner config = Settings.getWebBanner(context, placement);
        return config != null ? config.getUrl() : null;
    }

    /** What the preloader stored for this placement; null when nothing. */
    public BannerInfo getBannerInfo(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(placement + "_id", null);
        String etag = prefs.getString(placement + "_etag", null);
        if (id == null && etag == null) return null;
        return new BannerInfo(id, new File(new File(context.getFilesDir(), ASSETS_DIR), placement + ".html"), etag);
    }

    /** The placement's bundled page, "banners/<placement>.html"; null when the app has none. */
    public static String getAssetsFileName(Context context, String placement) {
        String name = placement + ".html";
        return hasAsset(context, name) ? ASSETS_DIR + "/" + name : null;
    }

    public boolean hasAssetsFile(Context context) {
        return !TextUtils.isEmpty(getAssetsFileName(context, placement));
    }

    /** Whether the page of that etag is bundled. */
    public static boolean hasAssetsFile(Context context, String placement, String etag) {
        return hasAsset(context, etag + ".html");
    }

    public String buildAssetsWebLink(Context context) {
        return "file:///android_asset/" + getAssetsFileName(context, placement);
    }

    public static String buildAssetsWebLink(String etag) {
        return "file:///android_asset/" + ASSETS_DIR + "/" + etag + ".html";
    }

    private static boolean hasAsset(Context context, String name) {
        try {
            String[] names = context.getAssets().list(ASSETS_DIR);
            return names != null && Arrays.asList(names).contains(name);
        } catch (IOException e) {
            return false;
        }
    }

    /** A preloaded banner: its id (the "Banner-Id" header), its cached page and its etag. */
    public static class BannerInfo {
        public final String id;
        public final File cacheFile;
        public final String etag;

        public BannerInfo(String id, File cacheFile, String etag) {
            this.id = id;
            this.cacheFile = cacheFile;
            this.etag = etag;
        }
    }

    private Banner(Parcel in) {
        placement = in.readString();
        preloaded = in.readInt() != 0;
        allowShowInProApp = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(placement);
        dest.writeInt(preloaded ? 1 : 0);
        dest.writeInt(allowShowInProApp ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Banner> CREATOR = new Creator<Banner>() {
        @Override
        public Banner createFromParcel(Parcel in) {
            return new Banner(in);
        }

        @Override
        public Banner[] newArray(int size) {
            return new Banner[size];
        }
    };
}
