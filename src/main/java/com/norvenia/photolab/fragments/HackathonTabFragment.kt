/*
 * Shows a web page in a WebViewEx built in code. A HackathonTabLoader created with the
 * "content_id" argument delivers a result, and onLoadFinished loads the URL it carries. The web
 * view is set up with Utils.setupWebSettings when it is created and is destroyed together with the
 * view.
 */
package com.norvenia.photolab.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.util.Pair
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import com.norvenia.photolab.controls.webview.WebViewEx
import com.norvenia.photolab.loaders.HackathonTabLoader
import com.norvenia.photolab.utils.Utils

/** A tab showing the page of the user's team (pref "team", else the tab's default team). */
class HackathonTabFragment : ToolbarFragment(), LoaderManager.LoaderCallbacks<Any?> {
    var webView: WebViewEx? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        WebViewEx(requireContext()).also {
            Utils.setupWebSettings(it.settings)
            webView = it
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initLoader reuses an existing loader with this id, so a recreated view gets the earlier
        // result instead of starting a new load.
        LoaderManager.getInstance(this).initLoader(LOADER_ID, null, this)
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Any?> =
        @Suppress("UNCHECKED_CAST")
        (HackathonTabLoader(requireContext(), requireArguments().getInt("content_id")) as Loader<Any?>)

    override fun onLoadFinished(loader: Loader<Any?>, data: Any?) {
        // Only a Pair whose first item is a String is used; null or any other result is ignored.
        val url = (data as? Pair<*, *>)?.first as? String ?: return
        webView?.loadUrl(url)
    }

    override fun onLoaderReset(loader: Loader<Any?>) {}

    override fun onDestroyView() {
        super.onDestroyView()
        // Nulled after destroying, so a late onLoadFinished finds a null webView and does nothing.
        webView?.destroySafely()
        webView = null
    }

    companion object {
        const val PREFS_NAME = "hackathon"
        private const val LOADER_ID = 1351152122
    }
}
