package com.norvenia.stickers.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.LinkedHashMap;
import java.util.Map;

/** Text sticker fonts bundled in assets/fonts, by id (the file name without its extension). */
public class AssetTypefaceManager {
    private static Map<String, String> typefaces;
    private static final Map<String, Typeface> cache = new LinkedHashMap<>();

    /** Font id to asset path. */
    public static synchronized Map<String, String> getTypefaces(Context context) {
        if (typefaces == null) {
            typefaces = new LinkedHashMap<>();
            try {
                String[] files = context.getAssets().list("fonts");
                if (files != null) {
                    for (String file : files) {
                        int dot = file.lastIndexOf('.');
                        typefaces.put(dot > 0 ? file.substring(0, dot) : file, "fonts/" + file);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return typefaces;
    }

    /** The font of the id, or the default font when there is none. */
    public static synchronized Typeface getTypeface(Context context, String id) {
        Typeface typeface = cache.get(id);
        if (typeface == null) {
            String path = getTypefaces(context).get(id);
            typeface = path == null ? Typeface.DEFAULT : Typeface.createFromAsset(context.getAssets(), path);
            cache.put(id, typeface);
        }
        return typeface;
    }
}
