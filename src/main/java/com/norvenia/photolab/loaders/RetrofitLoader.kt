package com.norvenia.photolab.loaders

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.loader.app.LoaderManager
import androidx.loader.content.AsyncTaskLoader
import androidx.loader.content.Loader
import java.io.IOException

/**
 * Loads one result of type T from an API of type A on a background thread. The loader delivers the
 * result, or the Exception that the load threw; lastResult keeps the last successful one (pages
 * build on it). When uri is given, a change notified on it reloads.
 */
abstract class RetrofitLoader<T, A>(context: Context, val api: A, val uri: Uri?) : AsyncTaskLoader<Any>(context) {

    /** What a screen that shows a RetrofitLoader's result implements; it is the loader's LoaderCallbacks. */
    interface Callback<T> : LoaderManager.LoaderCallbacks<Any> {
        fun createLoader(): RetrofitLoader<T, *>
        fun onSuccess(data: T)
        fun onFailure(e: Exception)

        override fun onCreateLoader(id: Int, args: Bundle?): Loader<Any> = createLoader()

        @Suppress("UNCHECKED_CAST")
        override fun onLoadFinished(loader: Loader<Any>, data: Any?) {
            if (data is Exception) onFailure(data) else onSuccess(data as T)
        }

        override fun onLoaderReset(loader: Loader<Any>) {}
    }

    var lastResult: T? = null

    private val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) {
            onContentChanged()
        }
    }
    private var observing = false

    @Throws(IOException::class)
    abstract fun loadFromApi(api: A): T

    override fun loadInBackground(): Any? = try {
        loadFromApi(api)
    } catch (e: Exception) {
        e
    }

    @Suppress("UNCHECKED_CAST")
    override fun deliverResult(result: Any?) {
        if (result !is Exception) lastResult = result as T?
        if (isStarted) super.deliverResult(result)
    }

    override fun onStartLoading() {
        if (uri != null && !observing) {
            context.contentResolver.registerContentObserver(uri, true, observer)
            observing = true
        }
        lastResult?.let { super.deliverResult(it) }
        if (takeContentChanged() || lastResult == null) forceLoad()
    }

    override fun onStopLoading() {
        cancelLoad()
    }

    override fun onReset() {
        onStopLoading()
        if (observing) {
            context.contentResolver.unregisterContentObserver(observer)
            observing = false
        }
        lastResult = null
    }
}
