/*
 * Routes an ad page's navigations: a URL that WebActionUriParser treats as a callback goes to the
 * subclass's processor and is kept from loading, and any other URL loads normally. Failures of the
 * page itself, and failures the parser reports, all end in onError with a code where one exists.
 */
package com.norvenia.photolab.ads.webutils

import android.content.Context
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.LifecycleOwner
import com.norvenia.photolab.utils.web.WebActionUriParser

/**
 * The WebViewClient of an ad page: its `callback:` URLs go to the ad's action processors, and a
 * failed main page (network error or HTTP error) is reported to onError.
 */
abstract class AdWebViewClient(@JvmField val context: Context, @JvmField val tag: String) : WebViewClient(),
    WebActionUriParser.ActionCallBack {

    /**
     * Built on the first callback URL rather than in the constructor, so createActionProcessor can
     * use subclass fields that are not yet set while this base constructor runs.
     */
    private val actionProcessor by lazy { createActionProcessor() }

    abstract fun createActionProcessor(): WebActionUriParser.ActionProcessor

    open fun onError(code: Int?, message: String?) {}

    open fun getLifecycleOwner(): LifecycleOwner? = null

    open fun getOwner(): Any? = null

    override fun onFailure(uri: Uri?, errMsg: String?, msg: String?, t: Throwable?) {
        // A parser failure has no status code, so code is null; errMsg is used, and msg only when
        // errMsg is null.
        onError(null, errMsg ?: msg)
    }

    /**
     * Returns true only when the URL is a callback and processString handles it; otherwise the
     * WebView loads the URL itself.
     */
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
        WebActionUriParser.isCallbackString(url) && WebActionUriParser.processString(url, actionProcessor)

    /**
     * The request-based overload goes through the string overload, so both platform paths behave
     * the same.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        shouldOverrideUrlLoading(view, request.url.toString())

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Errors of subresources such as images or scripts are ignored; only the main document
        // counts.
        if (request.isForMainFrame) onError(error.errorCode, error.description?.toString())
    }

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) {
        // For example, a 404 gives onError(404, its reason phrase).
        if (request.isForMainFrame) onError(response.statusCode, response.reasonPhrase)
    }
}
