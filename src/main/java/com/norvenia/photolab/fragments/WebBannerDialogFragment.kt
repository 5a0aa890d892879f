/*
 * Shows a web banner in a non-cancelable dialog sized to a fraction of the screen. onCreateDialog
 * inflates the layout, sizes the WebView, installs a DialogWebViewClient and starts a loader that
 * resolves the Banner from the fragment arguments. onLoadFinished then loads the resolved URL into
 * that WebView, or dismisses the dialog if there is no view, no result or an empty URL. The client
 * consumes callback URLs through its action processors and reports HTTP errors through
 * WebViewClientCallbackListener, which the fragment turns into a state-loss-tolerant dismissal.
 * The client's onReady is forwarded to the overridable onWebReady hook.
 */
package com.norvenia.photolab.fragments

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Dialog
import android.content.DialogInterface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import com.informe.halloween.R
import com.norvenia.photolab.controls.webview.BaseWebViewClient
import com.norvenia.photolab.controls.webview.WebViewEx
import com.norvenia.photolab.exceptions.HttpException
import com.norvenia.photolab.loaders.PlacementLoader
import com.norvenia.photolab.models.Banner
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.web.WebActionUriParser
import com.norvenia.stickers.models.Size
import com.norvenia.stickers.models.SizeF
import com.norvenia.stickers.utils.UtilsCommon
import java.io.IOException
import java.lang.ref.WeakReference
import unnamed.DefaultActionProcessor

abstract class WebBannerDialogFragment : BaseDialogFragment(), DialogInterface.OnCancelListener,
    LoaderManager.LoaderCallbacks<PlacementLoader.PlacementResult?> {

    /**
     * Lets the client report page outcomes to its owner without holding a typed reference to the
     * fragment.
     */
    abstract interface WebViewClientCallbackListener {
        fun onReady()
        fun onFailed()
    }

    class DialogWebViewClient(
        fragment: Fragment,
        val callbackListener: WebViewClientCallbackListener
    ) : BaseWebViewClient(fragment.requireContext()), WebActionUriParser.ActionCallBack {
        /**
         * Held weakly, so getLifecycleOwner returns null once the fragment has been collected
         * instead of the client keeping it alive.
         */
        val fragmentRef: WeakReference<Fragment> = WeakReference<Fragment>(fragment)
        /**
         * Combines the open-URL processor and the default processor, and gives both this client as
         * their callback target.
         */
        val actionProcessor: WebActionUriParser.MultiActionProcessor = WebActionUriParser.MultiActionProcessor(
            WebActionUriParser.OpenUrlEventProcessor(context, this),
            DefaultActionProcessor(this)
        )

        override fun onFailure(
            uri: Uri,
            extra: String?,
            errorMsg: String,
            e: Throwable?
        ) {
            val message = "$errorMsg, uri: $uri"
            // Failures without a throwable are neither logged nor reported, and unlike HTTP errors
            // no failure here calls callbackListener.
            if (e != null) {
                Log.e(TAG, message, e)
                AnalyticsUtils.logMessage(message)
                AnalyticsUtils.logException(e, context)
            }
        }

        /**
         * Every HTTP error, for the main frame or a subresource alike, since mainError is not
         * checked, is logged as an HttpException and ends in onFailed, which dismisses the dialog.
         */
        override fun onHttpError(url: String?, mainError: Boolean, statusCode: Int?, description: String?) {
            val message = "$description, url: $url"
            val e: IOException = HttpException(statusCode, message, description)
            e.printStackTrace()
            AnalyticsUtils.logException(e, context)
            callbackListener.onFailed()
        }

        override fun getLifecycleOwner(): LifecycleOwner? {
            return fragmentRef.get()
        }

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            // A callback string is handed to the processors and true is returned, so the WebView
            // does not navigate to it.
            if (WebActionUriParser.isCallbackString(url)) {
                WebActionUriParser.processString(url, actionProcessor)
                return true
            }
            return super.shouldOverrideUrlLoading(view, url)
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest?): Boolean {
            // Returning false without a request lets the WebView load it itself.
            if (request == null) return false

            // Excluded URLs skip callback parsing and load in the WebView directly.
            if (UtilsCommon.isExcludedUrl(request.url)) return false

            if (WebActionUriParser.isCallbackUri(request.url)) {
                WebActionUriParser.processUri(request.url, actionProcessor)
                return true
            }

            return super.shouldOverrideUrlLoading(view, request)
        }
    }

    /**
     * Stays null until onCreateDialog finds the view, and onLoadFinished dismisses while it is
     * null.
     */
    var webView: WebViewEx? = null
    /**
     * A client already assigned is reused, so the default client is built only when none exists.
     */
    var webViewClient: WebViewClient? = null
    /**
     * Called after the base dismiss handling.
     */
    var dismissListener: DialogInterface.OnDismissListener? = null

    open fun getSizeFactor(): SizeF {
        return SizeF(0.9f, 0.9f)
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val builder = AlertDialog.Builder(context, R.style.Base_Theme_AppCompat_Light_Dialog)
        try {
            val v = LayoutInflater.from(context)
                .inflate(R.layout.web_banner_dialog, null, false)
            val screenSize = UtilsCommon.getScreenSize(context)
            val sizeFactor = getSizeFactor()
            // The computed size is applied both to the root's minimum size and to the WebView's
            // layout params, for example 0.9 on a 1080x1920 screen gives 972x1728.
            val size = Size(
                (screenSize.x * sizeFactor.width).toInt(),
                (screenSize.y * sizeFactor.height).toInt()
            )
            v.minimumWidth = size.width
            v.minimumHeight = size.height
            webView = v.findViewById<WebViewEx>(R.id.web_view)
            val lp = webView!!.layoutParams
            if (lp != null) {
                lp.width = size.width
                lp.height = size.height
            }
            if (webViewClient == null) {
                webViewClient = DialogWebViewClient(
                    this,
                    object : WebViewClientCallbackListener {
                        override fun onFailed() {
                            // The failure can arrive after the fragment is gone, when dismissing
                            // would be invalid.
                            if (UtilsCommon.isDead(this@WebBannerDialogFragment)) return
                            dismissAllowingStateLoss()
                        }

                        override fun onReady() {
                            this@WebBannerDialogFragment.onWebReady()
                        }
                    }
                )
            }
            webView!!.setWebViewClient(webViewClient!!)
            val settings = webView!!.settings
            Utils.setupWebSettings(settings)
            // Lets a secure page load some insecure subresources.
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            // Back presses go to the analytics key listener, and touches outside are ignored too.
            setCancelable(false)
            builder.setOnKeyListener(BaseDialogFragment.OnAnalyticsBackKeyListener(this))
                .setView(v)
            val dialog = builder.create()
            dialog.setCanceledOnTouchOutside(false)
            // Reached only if everything above succeeded, and initLoader reuses a loader already
            // registered under this id, so a recreated dialog gets its result again through
            // onLoadFinished.
            LoaderManager.getInstance(this).initLoader(62867465, null, this)
            return dialog
        } catch (e: Throwable) {
            e.printStackTrace()
            AnalyticsUtils.logException(e, context)
            dismissAllowingStateLoss()
        }
        return builder.create()
    }

    open fun onWebReady() {}

    override fun onCreateLoader(
        id: Int,
        args: Bundle?
    ): Loader<PlacementLoader.PlacementResult?> {
        val context = requireContext()
        // The arguments must hold a Banner under Banner.EXTRA, and a missing one throws here.
        return PlacementLoader(context, requireArguments().getParcelable<Parcelable>(Banner.EXTRA)!! as Banner)
    }

    override fun onLoadFinished(
        loader: Loader<PlacementLoader.PlacementResult?>,
        data: PlacementLoader.PlacementResult?
    ) {
        // The result can arrive after the fragment is finished, when loading or dismissing would
        // be invalid.
        if (UtilsCommon.isDead(this)) return
        if (webView == null || data == null || TextUtils.isEmpty(data.url)) {
            dismissAllowingStateLoss()
            return
        }
        try {
            webView!!.loadUrl(data.url!!)
        } catch (e: Throwable) {
            e.printStackTrace()
            AnalyticsUtils.logException(e, getContext())
            dismissAllowingStateLoss()
        }
    }

    override fun onLoaderReset(loader: Loader<PlacementLoader.PlacementResult?>) {}

    /**
     * Runs after the base view teardown, and the field still refers to the destroyed view
     * afterward.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        webView?.destroySafely()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        dismissListener?.onDismiss(dialog)
    }

    companion object {
        val TAG: String = KtUtils.getTag2(WebBannerDialogFragment::class)
    }
}
