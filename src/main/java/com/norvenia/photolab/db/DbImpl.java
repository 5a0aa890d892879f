/*
 * Opens one shared SQLite helper for the app's photolab.db and creates its eight tables the first
 * time the file is opened. getInstance builds the helper lazily with double-checked locking on the
 * class, so every caller shares one instance. SQLiteOpenHelper compares DB_VERSION with the
 * version stored in the file to decide whether onCreate or onUpgrade runs; onCreate runs only when
 * no database file exists yet.
 */
package com.norvenia.photolab.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite database. The effect catalog (tabs, tab_content, groups, group_content,
 * templates) is refilled from the remote config by SyncConfigService; recent holds the images the
 * user picked, history_models the effects the user applied.
 */
public class DbImpl extends SQLiteOpenHelper {

    public static final String DB_NAME = "photolab.db";
    public static final int DB_VERSION = 1;
    /** Prefs of the DB: which config the catalog was filled from. */
    public static final String prefsName = "db_impl";

    /**
     * Volatile, so a thread that reads it outside the lock sees a fully constructed helper and not
     * a partly built one.
     */
    private static volatile DbImpl sInstance;

    public static DbImpl getInstance(Context context) {
        if (sInstance == null) {
            synchronized (DbImpl.class) {
                if (sInstance == null) {
                    // The application context lives as long as the process, so the single instance
                    // keeps no activity alive.
                    sInstance = new DbImpl(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    private DbImpl(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE tabs (_id INTEGER PRIMARY KEY, legacy_id TEXT, title TEXT, type INTEGER,"
                + " options TEXT, sort TEXT, position INTEGER)");
        // The composite key allows each content id at most once per tab.
        db.execSQL("CREATE TABLE tab_content (tab_id INTEGER, content_id INTEGER, position INTEGER,"
                + " PRIMARY KEY (tab_id, content_id))");
        db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY, legacy_id TEXT, title TEXT,"
                + " preview_url TEXT, preview_aspect REAL, options TEXT, sort TEXT)");
        db.execSQL("CREATE TABLE group_content (group_id INTEGER, content_id INTEGER, position INTEGER,"
                + " PRIMARY KEY (group_id, content_id))");
        db.execSQL("CREATE TABLE templates (_id INTEGER PRIMARY KEY, legacy_id TEXT, version INTEGER,"
                + " title TEXT, keywords TEXT, pricing TEXT, preview_url TEXT, result_url TEXT,"
                + " original_url TEXT, result_preview_video_url TEXT, result_aspect REAL,"
                + " original_aspect REAL, aspects TEXT, flags INTEGER)");
        db.execSQL("CREATE TABLE compositions (_id INTEGER PRIMARY KEY, data TEXT)");
        // Keyed by the source uri as text, since RecentImageSource looks rows up by
        // uri.toString().
        db.execSQL("CREATE TABLE recent (_id TEXT PRIMARY KEY, date TEXT, sized_uri TEXT,"
                + " width INTEGER, height INTEGER)");
        // Keyed by _id and type together, so the same id may appear once under each type.
        db.execSQL("CREATE TABLE history_models (_id INTEGER, type INTEGER, new_count INTEGER,"
                + " date TEXT, data TEXT, is_hidden INTEGER, PRIMARY KEY (_id, type))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
