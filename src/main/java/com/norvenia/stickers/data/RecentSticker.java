/*
 * Stores the list as one newline-joined string under "uris" in private preferences; add reads it,
 * edits it and writes it back.
 */
package com.norvenia.stickers.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

/** The recently used stickers, newest first, at most MAX. */
public class RecentSticker {
    public static final int MAX = 20;
    private final SharedPreferences prefs;

    public RecentSticker(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("stick_recent", Context.MODE_PRIVATE);
    }

    public synchronized void add(Uri uri) {
        ArrayList<String> list = getAll();
        // Removing the uri first moves a repeated sticker to the front instead of listing it
        // twice.
        list.remove(uri.toString());
        list.add(0, uri.toString());
        while (list.size() > MAX) list.remove(list.size() - 1);
        prefs.edit().putString("uris", TextUtils.join("\n", list)).apply();
    }

    public ArrayList<String> getAll() {
        String s = prefs.getString("uris", "");
        // An empty stored string gives an empty list, not a list holding one empty entry. The copy
        // can be changed by the caller.
        return s.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(s.split("\n")));
    }
}
