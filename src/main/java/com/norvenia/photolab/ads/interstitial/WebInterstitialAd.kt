/*
 * Shows a full-screen web page as an interstitial ad over a processed result, using the URL from
 * the ad settings. The constructor accepts only settings whose type is preresult, whose provider
 * is webview and whose URL is non-empty. show() builds the page URL from that setting and the
 * result URI, probes it with a HEAD request off the main thread, and only on a successful, non-204
 * answer commits a retained dialog fragment that loads the page in a WebViewEx. The fragment's
 * nested WebViewClient dispatches page actions to processors, tracks whether the current page has
 * finished for isReady, and serves the result image from its local copy. The client's close and
 * error callbacks both dismiss the dialog and end in the caller's callback.onClosed.
 */
package com.norvenia.photolab.ads.interstitial

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.Space
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.norvenia.photolab.activities.BaseActivity
import com.norvenia.photolab.ads.webutils.AdSubscriptionActionProcessor
import com.norvenia.photolab.ads.webutils.AdWebViewClient
import com.norvenia.photolab.controls.webview.WebViewEx
import com.norvenia.photolab.fragments.BaseDialogFragment
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.network.OkHttpUtils
import com.norvenia.photolab.utils.web.JsController
import com.norvenia.photolab.utils.web.JsPriceSetter
import com.norvenia.photolab.utils.web.WebActionUriParser
import com.norvenia.photolab.utils.web.WebViewController
import com.norvenia.photolab.utils.web.processors.GetCommonParamsProcessor
import com.norvenia.stickers.utils.MimeUtils
import com.norvenia.stickers.utils.UtilsCommon
import java.io.BufferedInputStream
import java.lang.ref.WeakReference
import java.security.InvalidParameterException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import unnamed.AdPageActionProcessor

class WebInterstitialAd(context: Context, adSettings: Settings.Ads.AdSettings, val from: String, val processingNumber: Int) :
        InterstitialAd(context, adSettings, from, processingNumber) {
    /**
     * Set by show once the dialog fragment has been committed; nothing in this class sets it back
     * to false.
     */
    var shown: Boolean = false

    init {
        // Case is ignored, so type "PreResult" with provider "WebView" passes; a null or empty url
        // fails even when both names match.
        if (!("preresult".equals(adSettings.type, ignoreCase = true)
                        && "webview".equals(adSettings.provider, ignoreCase = true)
                        && !TextUtils.isEmpty(adSettings.url))
        ) {
            throw InvalidParameterException("This loader can't load ad (id=${adSettings.id}, type=${adSettings.type}, provider=${adSettings.provider}, url=${adSettings.url})")
        }
    }

    /**
     * show() builds the URL and runs the probe request afresh on each call, so there is no state
     * for prepareReload to reset.
     */
    override fun isReloadable(): Boolean {
        return true
    }

    override fun prepareReload() {
    }

    override fun isShown(): Boolean {
        return shown
    }

    override fun onClose() {
        super.onClose()
        // Calls onLoaded right after the base close handling, so each close is followed by this ad
        // reporting itself loaded again.
        onLoaded()
    }

    /**
     * Does nothing because the callback is passed to show() and stored on the dialog fragment, not
     * kept in this object.
     */
    override fun removeCallback(callback: Callback?) {
    }

    fun show(fragment: Fragment, resultLocalUri: Uri, resultRemoteUri: Uri, callback: Callback) {
        // Runs in the fragment's lifecycle scope, so the work is cancelled if that fragment is
        // destroyed first. Each failure path below ends in callback.onClosed; on success the
        // dialog fragment takes over the callback.
        fragment.lifecycleScope.launch {
            val resultUri = Utils.correctHttpScheme(context, resultRemoteUri)

            val url = try {
                // The !! relies on the init check having rejected a null url. toHttpUrlOrNull
                // yields null for a malformed URL, which carries through the chain, so url is null
                // both then and when any step throws.
                adSettings.url!!.toHttpUrlOrNull()
                        ?.newBuilder()
                        ?.also { AnalyticsDeviceInfo.getInstance(context).appendParamsToHttpUrl(context, it) }
                        ?.addQueryParameter("result_url", resultUri.toString())
                        ?.build()
            } catch (t: Throwable) {
                t.printStackTrace()
                AnalyticsUtils.logException(t, context)
                null
            }

            if (url == null) {
                callback.onClosed()
                return@launch
            }

            // HEAD request only checks whether a banner is available
            val headRequest = Request.Builder()
                    .url(url)
                    .head()
                    .build()

            // execute() blocks, hence the switch to Dispatchers.IO. A thrown exception becomes a
            // null response.
            val response = withContext(Dispatchers.IO) {
                try {
                    // withTimeouts is given 1000 and 1000, so a slow ad server makes the probe
                    // fail quickly and the ad is skipped.
                    val client = OkHttpUtils.withTimeouts(OkHttpUtils.getClient(context), 1000L, 1000L)
                            .build()
                    client.newCall(headRequest).execute()
                } catch (t: Throwable) {
                    t.printStackTrace()
                    AnalyticsUtils.logException(t, context)
                    null
                }
            }

            if (response == null) {
                callback.onClosed()
                return@launch
            }

            // use closes the HEAD response whichever branch runs.
            response.use {
                // 204 means the server has no banner: for example 200 opens the dialog, while 204
                // or 404 closes at once.
                if (response.isSuccessful && response.code != 204) {
                    // Falls back to the settings id as text when the server sends no Banner-Id
                    // header, so the !! cannot fail.
                    val bannerId = response.header("Banner-Id", adSettings.id.toString())!!
                    // The commit inside newInstance is asynchronous, so setting callback on the
                    // returned fragment here still happens before its onViewCreated reads it.
                    WebInterstitialDialogFragment.newInstance(
                            fragment.childFragmentManager, url.toString(), resultLocalUri,
                            resultUri, bannerId, from, processingNumber
                    )
                            .also { it.callback = callback }
                    shown = true
                    // Logged as shown once the dialog is committed, before the page has loaded.
                    AnalyticsEvent.webInterstitialShown(context, bannerId, placement, processingNumber, null)
                } else {
                    callback.onClosed()
                }
            }
        }
    }

    /**
     * Reads all page data from its arguments; only callback and the WebView objects live in
     * fields.
     */
    class WebInterstitialDialogFragment : BaseDialogFragment(), WebViewController {
        /**
         * Set in onCreateView and cleared in onDestroyView; null when the WebViewEx could not be
         * created.
         */
        var webView: WebViewEx? = null
        /**
         * Replaced by a new client each time onViewCreated runs, such as after a configuration
         * change recreates the view.
         */
        var webViewClient: WebViewClient? = null
        var callback: InterstitialAd.Callback? = null
        var priceSetter: JsPriceSetter? = null

        init {
            // A retained fragment keeps webViewClient and callback across configuration
            // changes. callback is not in the arguments, so retention is the only thing that
            // preserves it.
            setRetainInstance(true)
        }

        override fun isReady(): Boolean {
            // pageFinished is cleared when navigation starts, so readiness returns only once the
            // newly loaded page has finished.
            return isResumed && webView != null && webViewClient?.pageFinished == true
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Full-screen light theme without a title bar, so the page covers the whole screen.
            setStyle(STYLE_NORMAL, android.R.style.Theme_Light_NoTitleBar_Fullscreen)
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            // If constructing the WebViewEx throws, the dialog is dismissed, the caller is told it
            // closed, and an empty Space stands in as the view. callback is then nulled so that
            // onViewCreated, seeing webView null, does not call onClosed a second time.
            return try {
                WebViewEx(requireContext()).also { webView = it }
            } catch (t: Throwable) {
                AnalyticsUtils.logException(t, context)
                t.printStackTrace()
                dialog?.dismiss()
                callback?.onClosed()
                callback = null
                Space(context)
            }
        }

        @SuppressLint("SetJavaScriptEnabled")
        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            val args = arguments
            // Missing arguments or a failed WebView both close the ad instead of showing an empty
            // dialog.
            if (args == null || webView == null) {
                dialog?.dismiss()
                callback?.onClosed()
                return
            }

            // These keys must match those written by newInstance; a missing value makes the !!
            // throw.
            val baseUrl = args.getString("base_url")!!
            val resultLocalUri = args.getParcelable<Uri>("result_local_uri")!!
            val resultRemoteUri = args.getParcelable<Uri>("result_remote_uri")!!
            val bannerId = args.getString("banner_id")!!
            val placement = args.getString("placement")!!
            val processingNumber = args.getInt("processing_number")

            // The client hands this setter the WebView and runs its script after each page
            // finishes.
            priceSetter = JsPriceSetter(this, TAG)

            val webView = this.webView!!
            // The cast requires the host activity to be a BaseActivity; any other host throws
            // here.
            val webViewClient = WebViewClient(
                    requireActivity() as BaseActivity,
                    this,
                    webView,
                    this,
                    TAG,
                    bannerId,
                    placement,
                    processingNumber,
                    resultLocalUri,
                    resultRemoteUri,
                    object : WebViewClient.Callbacks {
                        override fun onClosed() {
                            // After the fragment is dead, dialog and requireContext can no longer
                            // be used, so a late callback is ignored.
                            if (UtilsCommon.isDead(this@WebInterstitialDialogFragment)) return

                            dialog?.dismiss()
                            callback?.onClosed()
                            AnalyticsEvent.webInterstitialClosed(requireContext(), bannerId, placement)
                        }

                        override fun onError(code: Int?, message: String?) {
                            // Handled exactly like onClosed: the caller gets onClosed and the
                            // analytics event is a close, with code and message unused.
                            if (UtilsCommon.isDead(this@WebInterstitialDialogFragment)) return

                            dialog?.dismiss()
                            callback?.onClosed()
                            AnalyticsEvent.webInterstitialClosed(requireContext(), bannerId, placement)
                        }
                    },
                    priceSetter
            )

            // The client is attached before loadUrl so the first page's events already reach it.
            webView.webViewClient = webViewClient
            this.webViewClient = webViewClient

            Utils.setupWebSettings(webView.settings)
            webView.loadUrl(baseUrl)
            // With cancelling disabled, back presses and outside touches do not close the ad; only
            // the client callbacks dismiss it.
            isCancelable = false
        }

        override fun onDestroyView() {
            super.onDestroyView()
            val webView = this.webView ?: return
            // Clearing the field before destroy keeps onPause, onResume and isReady off a
            // destroyed WebView, even if destroy throws.
            this.webView = null
            try {
                webView.destroy()
            } catch (t: Throwable) {
                t.printStackTrace()
                AnalyticsUtils.logException(t, context)
            }
        }

        override fun onPause() {
            super.onPause()
            webView?.pauseSafely()
        }

        override fun onResume() {
            super.onResume()
            webView?.resumeSafely()
        }

        /**
         * Bridges the WebView to the ad: it dispatches page actions, forwards errors to the
         * fragment's Callbacks and tracks page completion.
         */
        class WebViewClient(
            baseActivity: BaseActivity,
            lifecycleOwner: LifecycleOwner,
            webView: WebViewEx,
            webViewController: WebViewController,
            tag: String,
            private val bannerId: String,
            private val placement: String,
            private val processingNumber: Int,
            private val resultLocalUri: Uri,
            private val resultRemoteUri: Uri,
            private val callbacks: Callbacks,
            private val priceSetter: JsPriceSetter?

        ) : AdWebViewClient(baseActivity, tag) {
            /**
             * True between onPageFinished and the next overridden navigation; read by isReady.
             */
            var pageFinished: Boolean = false
            /**
             * Held weakly so a client kept by the retained fragment does not hold an old activity;
             * getOwner returns null once it is collected.
             */
            private val activityRef = WeakReference(baseActivity)
            private val jsController = JsController(lifecycleOwner, WebInterstitialDialogFragment.TAG, webViewController, webView)

            override fun getOwner() = activityRef.get()

            override fun createActionProcessor(): WebActionUriParser.ActionProcessor {
                return WebActionUriParser.MultiActionProcessor(
                        WebActionUriParser.OpenUrlEventProcessor(context, this),
                        object : AdSubscriptionActionProcessor(bannerId, placement, processingNumber) {
                            // A destroyed activity is reported as null, so subscription actions
                            // get no dead activity to act on.
                            override fun resolveActivity(): BaseActivity? {
                                val activity = activityRef.get()
                                return if (UtilsCommon.isDead(activity)) null else activity
                            }
                        },
                        WebActionUriParser.NativeAnalyticsEventProcessor(context, placement),
                        AdPageActionProcessor(this),
                        GetCommonParamsProcessor(context, this, this.jsController)
                )
            }

            override fun onError(code: Int?, message: String?) {
                callbacks.onError(code, message)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Marked finished before the scripts run, so isReady turns true at this point.
                pageFinished = true
                priceSetter?.let {
                    it.webView = view
                    it.runScript()
                }
                // Gives jsController the chance to flush its scripts into the newly finished page.
                jsController.flushScripts(null)
            }

            // Serves the result image from its local copy instead of loading the remote one
            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                // Only a request whose URL equals the remote result URI is intercepted; all other
                // requests go to the base class.
                if (resultRemoteUri == request?.url) {
                    try {
                        val resolver = context.contentResolver
                        // The MIME type comes from the content resolver for content URIs and
                        // otherwise from the lowercased extension, for example "JPG" becomes "jpg"
                        // and maps to "image/jpeg". A failed lookup leaves the type null, and the
                        // response is still built.
                        val localUriType: String? = try {
                            if (ContentResolver.SCHEME_CONTENT == resultLocalUri.scheme) {
                                resolver.getType(resultLocalUri)
                            } else {
                                val extension = MimeUtils.getExtension(resolver, resultLocalUri)
                                if (extension != null) MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.lowercase()) else null
                            }
                        } catch (t: Throwable) {
                            t.printStackTrace()
                            AnalyticsUtils.logException(t, null)
                            null
                        }

                        // If the local copy cannot be opened, null lets the WebView load the
                        // remote URI itself; an exception instead falls through to the base class.
                        val stream = context.contentResolver.openInputStream(resultLocalUri) ?: return null
                        return WebResourceResponse(localUriType, null, BufferedInputStream(stream))

                    } catch (error: Exception) {
                        error.printStackTrace()
                    }
                }
                return super.shouldInterceptRequest(view, request)
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Starting a navigation clears readiness until the next page finishes; the second
                // overload does the same.
                pageFinished = false
                return super.shouldOverrideUrlLoading(view, url)
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                pageFinished = false
                return super.shouldOverrideUrlLoading(view, request)
            }

            interface Callbacks {
                fun onClosed()
                fun onError(code: Int?, message: String?)
            }
        }

        companion object {
            val TAG: String = KtUtils.getTag2(WebInterstitialDialogFragment::class)

            /**
             * The fragment is added without a container, so it shows only as a dialog.
             */
            fun newInstance(
                    fragmentManager: FragmentManager,
                    loadUrl: String,
                    resultLocalUri: Uri,
                    resultRemoteUri: Uri,
                    bannerId: String,
                    placement: String,
                    processingNumber: Int
            ): WebInterstitialDialogFragment {
                // Built from the hash codes of the URL and the remote result URI, so a repeat show
                // with the same pair gets the same tag.
                val tag = "$TAG-url${loadUrl.hashCode()}-link${resultRemoteUri.hashCode()}"
                val fragment = WebInterstitialDialogFragment()
                // These keys are read back in onViewCreated; each one there except
                // processing_number must be present.
                val arguments = Bundle()
                arguments.putString("base_url", loadUrl)
                arguments.putParcelable("result_local_uri", resultLocalUri)
                arguments.putParcelable("result_remote_uri", resultRemoteUri)
                arguments.putString("banner_id", bannerId)
                arguments.putString("placement", placement)
                arguments.putInt("processing_number", processingNumber)
                fragment.arguments = arguments
                // The commit is asynchronous, so the returned fragment is not yet attached or
                // showing when this method returns.
                fragmentManager.beginTransaction().add(fragment, tag).commitAllowingStateLoss()
                return fragment
            }
        }
    }
}
