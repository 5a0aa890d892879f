package com.norvenia.stickers.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Sticker image uris: bundled assets (file:///android_asset/...), app resources
 * (android.resource://...) and remote files (http/https), which are cached on disk.
 */
public class UriHelper {
    private static final String ASSET_PREFIX = "/android_asset/";

    public static boolean isAsset(Uri uri) {
        return ContentResolver.SCHEME_FILE.equals(uri.getScheme()) && uri.getPath() != null
                && uri.getPath().startsWith(ASSET_PREFIX);
    }

    public static boolean isSupported(Uri uri) {
        return uri != null && (isAsset(uri) || UtilsCommon.isWebUri(uri)
                || ContentResolver.SCHEME_ANDROID_RESOURCE.equals(uri.getScheme()));
    }

    public static Uri toAssetUri(Uri uri) {
        return uri;
    }

    /** Where a remote sticker is fetched from (through the server setting). */
    public static Uri toRemoteUri(Uri uri) {
        return Uri.parse(com.norvenia.photolab.utils.network.OkHttpUtils.toServerUrl(uri.toString()));
    }

    /** The uri an image is loaded from: the cached file for a remote sticker, else the uri itself. */
    public static Uri toImageUri(Context context, Uri uri) {
        return UtilsCommon.isWebUri(uri) ? Uri.fromFile(getCacheFile(context, uri)) : uri;
    }

    public static File getCacheFile(Context context, Uri uri) {
        File dir = new File(context.getCacheDir(), "stickers");
        dir.mkdirs();
        return new File(dir, Integer.toHexString(uri.toString().hashCode()) + "_" + uri.getLastPathSegment());
    }
}
