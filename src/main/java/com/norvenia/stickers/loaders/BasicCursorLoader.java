package com.norvenia.stickers.loaders;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.Loader;

/** A {@link Loader} providing access to an {@link Cursor} */
public abstract class BasicCursorLoader<T> extends BasicCoroutineLoader {
    /**
     * Every cursor this loader holds has observer registered, and is unregistered and closed when
     * it is replaced, cancelled or reset.
     */
    public final Loader<Cursor>.ForceLoadContentObserver observer;

    public Cursor cursor;

    public final T argument;

    public BasicCursorLoader(Context context, T argument) {
        super(context);
        this.argument = argument;
        observer = new ForceLoadContentObserver();
    }

    /* Runs on the UI thread */
    public void deliverResult(Cursor cursor) {
        // A result arriving after reset is never stored, so it has to be released here or it would
        // leak.
        if (isReset()) {
            // An async query came in while the loader is stopped
            if (cursor != null) {
                cursor.unregisterContentObserver(observer);
                cursor.close();
            }
            return;
        }
        Cursor oldCursor = this.cursor;
        this.cursor = cursor;

        if (isStarted()) {
            super.deliverResult(cursor);
        }

        // The old cursor is closed only after the new one is delivered, so the client never holds
        // a closed cursor. The same instance redelivered from onStartLoading must stay open.
        if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
            oldCursor.unregisterContentObserver(observer);
            oldCursor.close();
        }
    }


    @Override
    public void deliverResult(Object data) {
        deliverResult((Cursor) data);
    }

    /* Runs on a worker thread */
    @Override public Object loadInBackground() {
        Cursor cursor = loadCursor(argument);
        if (cursor != null) {
            // Ensure the content window is filled
            cursor.getCount();
            // A change to the queried data forces a reload, or is remembered for the next start
            // while stopped.
            cursor.registerContentObserver(observer);
        }
        return cursor;
    }

    /* Runs on the UI thread */
    @Override public void onCanceled(Object data) {
        Cursor cursor = (Cursor) data;
        if (cursor != null && !cursor.isClosed()) {
            cursor.unregisterContentObserver(observer);
            cursor.close();
        }
    }

    @Override public void onReset() {
        super.onReset();

        // Ensure the loader is canceled
        cancelLoad();

        // Close the Cursor
        if (cursor != null && !cursor.isClosed()) {
            cursor.unregisterContentObserver(observer);
            cursor.close();
        }
        cursor = null;
    }

    @Override public void onStartLoading() {
        if (cursor != null) {
            deliverResult(cursor);
        }
        // Reloads when data changed while stopped, or when nothing is cached yet.
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override public void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }


    /**
     * Called on the worker thread. A null return is delivered as null.
     */
    public abstract Cursor loadCursor(T argument);


}
