/*
 * Fetches the catalog JSON on the calling thread and gives it to StickerCollectionSource to store.
 * It then downloads each sticker file of every group that is neither paid nor loaded into that
 * file's cache path. The syncing flag is set before any request and cleared in finally. The source
 * is refreshed there too, on success, on failure and on an early return.
 */
package com.norvenia.stickers.sync;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.norvenia.photolab.utils.network.OkHttpUtils;
import com.norvenia.stickers.data.StickerCollectionSource;
import com.norvenia.stickers.models.StickersGroup;
import com.norvenia.stickers.utils.UriHelper;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.File;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Syncs the sticker catalog from the sticker server and downloads the files of the free groups.
 * While it runs, prefs "stick_sync"/"is_syncing" is true; SYNC_URI is notified when that flag or
 * the catalog changes.
 */
public class SyncStickerService {
    public static final Uri SYNC_URI = Uri.parse("content://com.norvenia.stickers.sync/groups");
    public static final String CATALOG_URL = "https://stickers.example/v1/groups.json";

    /** Runs on the calling thread; true when the catalog was stored. */
    public static boolean sync(Context context) {
        Context app = context.getApplicationContext();
        setSyncing(app, true);
        StickerCollectionSource source = new StickerCollectionSource(app);
        boolean stored = false;
        try {
            // try-with-resources closes this response before the file downloads start; a non-2xx
            // reply returns false and still passes through finally.
            try (Response response = get(app, CATALOG_URL)) {
                if (!response.isSuccessful()) return false;
                source.store(response.body().string());
                // Once the catalog is stored, a later failure in the downloads still makes the
                // method return true.
                stored = true;
            }
            for (StickersGroup group : source.getGroups()) {
                if (group.paid || group.isLoaded()) continue;
                for (Uri uri : group.uris) {
                    File file = UriHelper.getCacheFile(app, uri);
                    try (Response response = get(app, uri.toString())) {
                        // A file request that fails is skipped, but an exception from any request
                        // ends the whole loop through the catch.
                        if (response.isSuccessful()) UtilsCommon.copyToFile(response.body().byteStream(), file);
                    }
                }
            }
            return true;
        } catch (Exception e) {
            Log.w("SyncStickerService", "sync failed", e);
            return stored;
        } finally {
            setSyncing(app, false);
            source.refresh(true);
        }
    }

    private static Response get(Context context, String url) throws java.io.IOException {
        return OkHttpUtils.getClient(context).newCall(new Request.Builder().url(url).build()).execute();
    }

    private static void setSyncing(Context context, boolean syncing) {
        context.getSharedPreferences("stick_sync", Context.MODE_PRIVATE).edit().putBoolean("is_syncing", syncing).apply();
        // The notification lets observers re-read is_syncing; apply updates the in-memory prefs at
        // once, so they see the new value.
        context.getContentResolver().notifyChange(SYNC_URI, null);
    }
}
