/*
 * store writes the raw catalog JSON, and getGroups parses it into StickersGroup objects, one for
 * each entry of its "groups" array. A group counts as loaded when every sticker is an asset or has
 * a non-empty cache file. getGroupNames filters the parsed groups by pack suffix.
 */
package com.norvenia.stickers.data;

import android.content.Context;
import android.net.Uri;

import com.norvenia.stickers.models.StickersGroup;
import com.norvenia.stickers.sync.SyncStickerService;
import com.norvenia.stickers.utils.UriHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The sticker catalog as last synced (prefs "stick_sync"), with each group's loaded state read
 * from the sticker cache. refresh tells the screens (SyncStickerService.SYNC_URI) to reread it.
 */
public class StickerCollectionSource {
    private final Context context;

    public StickerCollectionSource(Context context) {
        // Holds the application context, so the source can outlive the screen that created it.
        this.context = context.getApplicationContext();
    }

    public void store(String catalogJson) {
        context.getSharedPreferences("stick_sync", Context.MODE_PRIVATE).edit().putString("groups", catalogJson).apply();
    }

    public ArrayList<StickersGroup> getGroups() {
        ArrayList<StickersGroup> groups = new ArrayList<>();
        String json = context.getSharedPreferences("stick_sync", Context.MODE_PRIVATE).getString("groups", null);
        // With no stored catalog, before the first sync, the list is empty.
        if (json == null) return groups;
        try {
            JSONArray array = new JSONObject(json).getJSONArray("groups");
            for (int i = 0; i < array.length(); i++) {
                JSONObject g = array.getJSONObject(i);
                JSONArray stickers = g.getJSONArray("stickers");
                ArrayList<Uri> uris = new ArrayList<>();
                boolean loaded = true;
                for (int j = 0; j < stickers.length(); j++) {
                    Uri uri = Uri.parse(stickers.getString(j));
                    uris.add(uri);
                    // One missing file makes the whole group unloaded. A group with no stickers
                    // stays loaded.
                    loaded &= UriHelper.isAsset(uri) || UriHelper.getCacheFile(context, uri).length() > 0;
                }
                // Missing "paid" or "paid_up" fields read as false; a missing "name" or "apk"
                // throws.
                groups.add(new StickersGroup(g.getString("name"), uris, g.optBoolean("paid"),
                        g.optBoolean("paid_up"), g.getString("apk"), loaded));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return groups;
    }

    /** Names of the groups sold in the pack app with this apk id suffix. */
    public ArrayList<String> getGroupNames(String apkIdSuffix) {
        ArrayList<String> names = new ArrayList<>();
        for (StickersGroup group : getGroups()) {
            if (group.apkIdSuffix.equals(apkIdSuffix)) names.add(group.groupName);
        }
        return names;
    }

    public void refresh(boolean notify) {
        // With notify false nothing happens.
        if (notify) context.getContentResolver().notifyChange(SyncStickerService.SYNC_URI, null);
    }
}
