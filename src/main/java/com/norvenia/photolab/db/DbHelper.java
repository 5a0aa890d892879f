package com.norvenia.photolab.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.models.CategoryModel;
import com.norvenia.photolab.models.SearchFilterInfo;
import com.norvenia.photolab.models.SizedImageUri;
import com.norvenia.photolab.models.Tab;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.TypedContent;
import com.norvenia.photolab.models.config.Content;
import com.norvenia.photolab.models.config.Effect;
import com.norvenia.photolab.models.config.Localized;
import com.norvenia.photolab.models.config.Sort;
import com.norvenia.photolab.models.gson.Helper;
import com.norvenia.photolab.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** Reads and writes the app's database (DbImpl): the effect catalog, compositions and recents. */
public class DbHelper {

    /** Observers of the catalog register for this uri; it changes when the catalog is refilled. */
    public static final Uri CONTENT_URI = Utils.buildUri("content");

    public static final String[] TEMPLATES_TABLE_COLUMNS = {"_id", "legacy_id", "version", "title",
            "keywords", "pricing", "preview_url", "result_url", "original_url",
            "result_preview_video_url", "result_aspect", "original_aspect", "aspects", "flags"};

    /** The number of paid templates, counted once per catalog (PaidTemplateCountSupplier). */
    public static volatile Integer paidTemplateCount;
    public static final Object paidTemplateCountLock = new Object();

    private static volatile DbHelper sInstance;

    public final DbImpl openHelper;
    /** The application context. */
    public final Context config;

    public static DbHelper getInstance(Context context) {
        if (sInstance == null) {
            synchronized (DbHelper.class) {
                if (sInstance == null) {
                    sInstance = new DbHelper(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    private DbHelper(Context context) {
        config = context;
        openHelper = DbImpl.getInstance(context);
    }

    static ContentResolver getContentResolver() {
        DbHelper helper = sInstance;
        return helper != null ? helper.config.getContentResolver() : null;
    }

    /** Now in UTC, as the date columns hold it: "yyyy-MM-dd HH:mm:ss.SSS". */
    public static String getCurrentDate() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /** The SQL condition that a template (columns prefixed by prefix) has the filter's feature. */
    public static String filterSql(String prefix, SearchFilterInfo filter) {
        int bits = 0;
        if (filter.isFace()) bits |= TemplateModel.FLAG_FACE;
        if (filter.isAnimated()) bits |= TemplateModel.FLAG_ANIMATED;
        if (filter.getFlag() != null) bits |= 1 << filter.getFlag();
        return "(" + prefix + "flags & " + bits + ") != 0";
    }

    /** The rows of a content cursor (column _type "fx" or "group") as models, in order. */
    public static ArrayList<TypedContent> readContentList(Context context, Cursor cursor) {
        ArrayList<TypedContent> list = new ArrayList<>();
        if (cursor == null || !cursor.moveToFirst()) return list;
        int typeColumn = cursor.getColumnIndexOrThrow("_type");
        ColumnIndex.Fx fx = null;
        do {
            String type = cursor.getString(typeColumn);
            if (TemplateModel.TYPE.equals(type)) {
                if (fx == null) fx = new ColumnIndex.Fx(cursor);
                list.add(new TemplateModel(context, cursor, fx));
            } else if (CategoryModel.TYPE.equals(type)) {
                list.add(new CategoryModel(cursor));
            }
        } while (cursor.moveToNext());
        return list;
    }

    /** The tab type of the history tab: the effects the user applied, newest first. */
    public static final int TAB_TYPE_HISTORY = 5;

    /**
     * The categories of a tab, or the templates of a category, in their config order; for the
     * history tab, the templates of the history.
     */
    public Cursor getContentCursor(boolean isCategory, int id) {
        if (!isCategory && String.valueOf(TAB_TYPE_HISTORY).equals(readString("tabs", "type", id))) {
            Cursor cursor = openHelper.getReadableDatabase().rawQuery("select t." + TextUtils.join(", t.", TEMPLATES_TABLE_COLUMNS)
                    + ", 'fx' as _type from history_models as h join templates as t on t._id=h._id"
                    + " where h.type=? and not h.is_hidden order by h.date desc", new String[]{String.valueOf(HistorySource.TYPE_TEMPLATE)});
            cursor.setNotificationUri(config.getContentResolver(), HistorySource.Companion.getHistoryUri());
            return cursor;
        }
        String sql = isCategory
                ? "select t." + TextUtils.join(", t.", TEMPLATES_TABLE_COLUMNS) + ", 'fx' as _type"
                + " from templates as t join group_content as gc on gc.content_id=t._id"
                + " where gc.group_id=? order by gc.position"
                : "select g.*, 'group' as _type from groups as g join tab_content as tc on tc.content_id=g._id"
                + " where tc.tab_id=? order by tc.position";
        Cursor cursor = openHelper.getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(id)});
        cursor.setNotificationUri(config.getContentResolver(), CONTENT_URI);
        return cursor;
    }

    public Sort getSort(boolean isCategory, int id) {
        String json = readString(isCategory ? "groups" : "tabs", "sort", id);
        return json == null ? null : Helper.getConfigGson().fromJson(json, Sort.class);
    }

    /** The tab's Content.Screen.Options as JSON, or null. */
    public String getTabOptions(int tabId) {
        return readString("tabs", "options", tabId);
    }

    /** The main screen's tabs, in their config order. */
    public ArrayList<Tab> getTabs() {
        ArrayList<Tab> list = new ArrayList<>();
        try (Cursor c = openHelper.getReadableDatabase().query("tabs", new String[]{"_id", "legacy_id", "type", "title"},
                null, null, null, null, "position")) {
            while (c.moveToNext()) list.add(new Tab(c.getInt(0), c.getString(1), c.getInt(2), c.getString(3)));
        }
        return list;
    }

    public String getCategoryOptions(int categoryId) {
        return readString("groups", "options", categoryId);
    }

    private String readString(String table, String column, int id) {
        try (Cursor c = openHelper.getReadableDatabase().query(table, new String[]{column}, "_id=?",
                new String[]{String.valueOf(id)}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Puts the templates of the given ids that the catalog has into out, by id. */
    public void loadTemplateModels(int[] ids, HashMap<Integer, TemplateModel> out) {
        if (ids.length == 0) return;
        String[] args = new String[ids.length];
        StringBuilder in = new StringBuilder();
        for (int i = 0; i < ids.length; i++) {
            args[i] = String.valueOf(ids[i]);
            in.append(i == 0 ? "?" : ",?");
        }
        try (Cursor c = openHelper.getReadableDatabase().query("templates", TEMPLATES_TABLE_COLUMNS,
                "_id in (" + in + ")", args, null, null, null)) {
            if (!c.moveToFirst()) return;
            ColumnIndex.Fx fx = new ColumnIndex.Fx(c);
            do {
                TemplateModel model = new TemplateModel(config, c, fx);
                out.put((int) model.id, model);
            } while (c.moveToNext());
        }
    }

    /**
     * The category a template is in: the preferred one when the template is in it, else its first
     * one; null when no category holds it.
     */
    public CategoryModel getGroup(int templateId, Integer preferredGroupId) {
        try (Cursor c = openHelper.getReadableDatabase().rawQuery(
                "select g.* from groups as g join group_content as gc on gc.group_id=g._id"
                        + " where gc.content_id=? order by g._id=? desc, gc.position",
                new String[]{String.valueOf(templateId), String.valueOf(preferredGroupId)})) {
            return c.moveToFirst() ? new CategoryModel(c) : null;
        }
    }

    /** The newest picked images, at most limit. */
    public ArrayList<SizedImageUri> loadRecents(int limit) {
        ArrayList<SizedImageUri> list = new ArrayList<>();
        try (Cursor c = openHelper.getReadableDatabase().query("recent", new String[]{"_id"}, null, null,
                null, null, "date DESC", String.valueOf(limit))) {
            while (c.moveToNext()) list.add(new SizedImageUri(Uri.parse(c.getString(0))));
        }
        return list;
    }

    /** Stores a doc (e.g. a neuro-portrait combo) by its id; notify tells the catalog's observers. */
    public void saveComposition(CompositionAPI.Doc doc, boolean notify) {
        ContentValues cv = new ContentValues(2);
        cv.put("_id", doc.id);
        cv.put("data", Helper.getConfigGson().toJson(doc));
        openHelper.getWritableDatabase().insertWithOnConflict("compositions", null, cv,
                SQLiteDatabase.CONFLICT_REPLACE);
        if (notify) config.getContentResolver().notifyChange(CONTENT_URI, null);
    }

    /** Replaces the whole catalog with the config's content, in one transaction. */
    public void fillContent(Content content) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (String table : new String[]{"tabs", "tab_content", "groups", "group_content", "templates"}) {
                db.delete(table, null, null);
            }
            if (content != null) {
                if (content.tabs != null) {
                    int pos = 0;
                    for (Content.Screen tab : content.tabs) {
                        ContentValues cv = new ContentValues();
                        cv.put("_id", tab.id);
                        cv.put("legacy_id", tab.legacyId);
                        cv.put("title", tab.title != null ? Localized.getJson(tab.title) : null);
                        cv.put("type", tab.type);
                        cv.put("options", toJson(tab.options));
                        cv.put("sort", toJson(tab.sort));
                        cv.put("position", pos++);
                        db.insertOrThrow("tabs", null, cv);
                        insertContent(db, "tab_content", "tab_id", tab.id, tab.categories);
                    }
                }
                if (content.categories != null) {
                    for (Content.Category group : content.categories) {
                        ContentValues cv = new ContentValues();
                        cv.put("_id", group.id);
                        cv.put("legacy_id", group.legacyId);
                        cv.put("title", group.title != null ? Localized.getJson(group.title) : null);
                        cv.put("preview_url", group.previewUrl);
                        cv.put("preview_aspect", group.previewAspect);
                        cv.put("options", toJson(group.options));
                        cv.put("sort", toJson(group.sort));
                        db.insertOrThrow("groups", null, cv);
                        insertContent(db, "group_content", "group_id", group.id, group.templates);
                    }
                }
                if (content.templates != null) {
                    for (Effect e : content.templates) {
                        ContentValues cv = new ContentValues();
                        cv.put("_id", e.id);
                        cv.put("legacy_id", e.legacyId);
                        cv.put("version", e.version);
                        cv.put("title", e.title);
                        cv.put("keywords", e.keywords);
                        cv.put("pricing", e.pricing);
                        cv.put("preview_url", e.previewUrl);
                        cv.put("result_url", e.resultUrl);
                        cv.put("original_url", e.originalUrl);
                        cv.put("result_preview_video_url", e.resultPreviewVideoUrl);
                        cv.put("result_aspect", e.resultAspect);
                        cv.put("original_aspect", e.originalAspect);
                        cv.put("aspects", joinAspects(e.aspects));
                        cv.put("flags", TemplateModel.flagsOf(e));
                        db.insertOrThrow("templates", null, cv);
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        paidTemplateCount = null;
        config.getContentResolver().notifyChange(CONTENT_URI, null);
    }

    private static void insertContent(SQLiteDatabase db, String table, String ownerColumn, int ownerId,
                                      List<? extends Number> ids) {
        if (ids == null) return;
        int pos = 0;
        for (Number id : ids) {
            ContentValues cv = new ContentValues(3);
            cv.put(ownerColumn, ownerId);
            cv.put("content_id", id.longValue());
            cv.put("position", pos++);
            db.insertOrThrow(table, null, cv);
        }
    }

    private static String toJson(Object value) {
        return value == null ? null : Helper.getConfigGson().toJson(value);
    }

    private static String joinAspects(float[] aspects) {
        if (aspects == null) return null;
        StringBuilder sb = new StringBuilder();
        for (float a : aspects) sb.append(sb.length() == 0 ? "" : ",").append(a);
        return sb.toString();
    }
}
