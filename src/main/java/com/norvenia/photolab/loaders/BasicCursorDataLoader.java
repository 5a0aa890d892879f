/*
 * Runs a cursor query off the main thread, turns the cursor into a result of type D, and keeps
 * that result so a restart can hand it over again without a new query. While a result is current,
 * contentObserver is registered on every notification URI the cursor reports. A change there marks
 * the loader's content as changed, so the next start forces a fresh load instead of reusing
 * lastResult. Subclasses supply openCursor and buildResult, and loadInBackground calls them in
 * that order.
 */
package com.norvenia.photolab.loaders;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.norvenia.photolab.db.CompatCursor;
import com.norvenia.stickers.loaders.BasicCoroutineLoader;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.List;

public abstract class BasicCursorDataLoader<D> extends BasicCoroutineLoader<D> {

    public ContentResolver resolver = null;
    public final ForceLoadContentObserver contentObserver = new ForceLoadContentObserver();
    public D lastResult;

    public BasicCursorDataLoader(Context context) {
        super(context);
    }

    /**
     * Clears any earlier registration first, so the observer stays registered only on the latest
     * cursor's URIs. Nothing is registered when the cursor has no resolver or no URIs.
     */
    public final void registerObservers(CompatCursor cursor) {
        unregisterObserver();
        resolver = cursor.contentResolver;
        if (resolver == null) return;
        List<Uri> watchUris = cursor.notificationUris;
        if (resolver != null && !UtilsCommon.isEmpty(watchUris)) {
            synchronized (contentObserver) {
                ContentResolver r = resolver;
                if (r != null) {
                    for (Uri uri : watchUris) {
                        r.registerContentObserver(uri, true, contentObserver);
                    }
                }
            }
        }
    }

    /**
     * One unregister call detaches the observer from all of its URIs, and nulling resolver makes
     * later calls return early.
     */
    public final void unregisterObserver() {
        if (resolver == null) return;
        synchronized (contentObserver) {
            ContentResolver r = resolver;
            if (r != null) {
                r.unregisterContentObserver(contentObserver);
                resolver = null;
            }
        }
    }

    @Override
    public void deliverResult(D data) {
        // A result that arrives after a reset is dropped and the observers are detached. Otherwise
        // the result is cached even while stopped, so it can be handed over at the next start.
        if (isReset()) {
            unregisterObserver();
        } else {
            lastResult = data;
            if (isStarted()) {
                super.deliverResult(data);
            }
        }
    }

    @Override
    public D loadInBackground() {

        CompatCursor cursor = openCursor();
        try {
            cursor.getCount(); // forces query execution
            registerObservers(cursor);
            return buildResult(cursor);
        } finally {
            // The cursor is closed even when buildResult throws, so the result must not keep
            // reading from it.
            UtilsCommon.closeSilently(cursor);
        }
    }

    public abstract CompatCursor openCursor();

    public abstract D buildResult(Cursor cursor);

    @Override
    public void onCanceled(D data) {
        unregisterObserver();
    }

    @Override
    public void onReset() {
        super.onReset();
        cancelLoad();
        unregisterObserver();
        lastResult = null;
    }

    @Override
    public void onStartLoading() {
        // takeContentChanged also clears the changed flag, so one change triggers one reload.
        if (lastResult != null && !takeContentChanged()) {
            deliverResult(lastResult);
        } else {
            forceLoad();
        }
    }

    @Override
    public void onStopLoading() {
        cancelLoad();
    }

}
