/*
 * Holds cursor column positions so rows are read by index without a name lookup per row; an Fx is
 * built once per cursor and shared by each TemplateModel made from its rows.
 */
package com.norvenia.photolab.db;

import android.database.Cursor;

/** Column indexes of a cursor, looked up once per query. */
public final class ColumnIndex {

    private ColumnIndex() {
    }

    /** The columns of the templates table (DbHelper.TEMPLATES_TABLE_COLUMNS). */
    public static final class Fx {
        public final int id, legacyId, version, title, keywords, pricing, previewUrl, resultUrl,
                originalUrl, resultPreviewVideoUrl, resultAspect, originalAspect, aspects, flags;

        public Fx(Cursor c) {
            // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing, so
            // the query must select every name in TEMPLATES_TABLE_COLUMNS.
            id = c.getColumnIndexOrThrow("_id");
            legacyId = c.getColumnIndexOrThrow("legacy_id");
            version = c.getColumnIndexOrThrow("version");
            title = c.getColumnIndexOrThrow("title");
            keywords = c.getColumnIndexOrThrow("keywords");
            pricing = c.getColumnIndexOrThrow("pricing");
            previewUrl = c.getColumnIndexOrThrow("preview_url");
            resultUrl = c.getColumnIndexOrThrow("result_url");
            originalUrl = c.getColumnIndexOrThrow("original_url");
            resultPreviewVideoUrl = c.getColumnIndexOrThrow("result_preview_video_url");
            resultAspect = c.getColumnIndexOrThrow("result_aspect");
            originalAspect = c.getColumnIndexOrThrow("original_aspect");
            aspects = c.getColumnIndexOrThrow("aspects");
            flags = c.getColumnIndexOrThrow("flags");
        }
    }
}
