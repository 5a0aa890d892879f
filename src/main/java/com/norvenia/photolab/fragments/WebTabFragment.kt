/*
 * Shows one web-driven tab inside a WebView and connects the page's JavaScript to native features
 * such as login, ads, app review, photo selection and purchases. A loader supplies the tab URL and
 * an optional timeout. startLoadingUrl decorates the URL with device and subscription query
 * parameters plus a random "rnd" parameter and loads it. The inner WebTabWebViewClient then
 * finishes the load, routes callback URLs to action processors and reports HTTP errors back
 * through showError. The fragment and its client share the URL bookkeeping fields (mMainUrl,
 * mCurrentUrl, mUrlToLoad, mSubsParams, mClearHistory); resetState clears them so the next
 * delivery is not skipped as a duplicate. Back presses first ask the page's own onBackPressed()
 * script, and a 200 ms timer thread falls back to native navigation when the page gives no answer.
 */
package com.norvenia.photolab.fragments

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.ContentObserver
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.loader.app.LoaderManager
import androidx.loader.app.LoaderManager.LoaderCallbacks
import androidx.loader.content.Loader
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.facebook.AccessToken
import com.facebook.AccessTokenManager
import com.facebook.CallbackManager
import com.facebook.FacebookException
import com.facebook.internal.CallbackManagerImpl
import com.facebook.login.LoginManager
import com.google.android.material.color.MaterialColors
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.gson.annotations.SerializedName
import com.informe.halloween.R
import com.steelkiwi.instagramhelper.InstagramLoginActivity
import com.norvenia.photolab.activities.BaseActivity
import com.norvenia.photolab.activities.BaseActivity.OnBackPressedListener
import com.norvenia.photolab.activities.MainActivity
import com.norvenia.photolab.activities.ToolbarActivity
import com.norvenia.photolab.activities.portrait.WebBannerTestActivityPortrait
import com.norvenia.photolab.ads.Ad
import com.norvenia.photolab.ads.AdSettingsWrapper
import com.norvenia.photolab.ads.interstitial.AdMobInterstitialAd
import com.norvenia.photolab.ads.interstitial.InterstitialAd
import com.norvenia.photolab.broadcasts.ConnectionLiveData
import com.norvenia.photolab.controls.webview.BaseWebViewClient
import com.norvenia.photolab.controls.webview.WebViewEx
import com.norvenia.photolab.exceptions.HttpException
import com.norvenia.photolab.exceptions.NoInternetException
import com.norvenia.photolab.exceptions.WebTimeoutException
import com.norvenia.photolab.loaders.FakeWebTabLoader
import com.norvenia.photolab.loaders.WebTabLoader
import com.norvenia.photolab.models.Banner
import com.norvenia.photolab.models.Tab
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.models.gson.Helper
import com.norvenia.photolab.services.WebBannerPreloaderService
import com.norvenia.photolab.utils.ErrorHandler
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.web.FixVideoPosterWebChromeClient
import com.norvenia.photolab.utils.web.JsController
import com.norvenia.photolab.utils.web.JsPriceSetter
import com.norvenia.photolab.utils.web.WebActionUriParser
import com.norvenia.photolab.utils.web.WebActionUriParser.ActionCallBack
import com.norvenia.photolab.utils.web.WebActionUriParser.ActionProcessor
import com.norvenia.photolab.utils.web.WebActionUriParser.CelebChallengeEventProcessor
import com.norvenia.photolab.utils.web.WebActionUriParser.DollEventProcessor
import com.norvenia.photolab.utils.web.WebActionUriParser.EditMaskEventProcessor
import com.norvenia.photolab.utils.web.WebActionUriParser.FragmentSubscriptionAndPurchaseActionProcessor
import com.norvenia.photolab.utils.web.WebActionUriParser.MultiActionProcessor
import com.norvenia.photolab.utils.web.WebActionUriParser.NativeAnalyticsEventProcessor
import com.norvenia.photolab.utils.web.WebActionUriParser.NeuroPortraitActionProcessor
import com.norvenia.photolab.utils.web.WebActionUriParser.OpenUrlEventProcessor
import com.norvenia.photolab.utils.web.WebViewController
import com.norvenia.photolab.utils.web.processors.GetAppVersionCodeProcessor
import com.norvenia.photolab.utils.web.processors.GetCommonParamsProcessor
import com.norvenia.photolab.utils.web.processors.NativeInstalledAppsProcessor
import com.norvenia.photolab.utils.web.processors.NativePhotoSelectProcessor
import com.norvenia.photolab.utils.web.processors.NativeShareProcessor
import com.norvenia.photolab.utils.web.processors.OpenBannerProcessor
import com.norvenia.photolab.utils.web.processors.TimeoutProcessor
import com.norvenia.stickers.utils.CustomBounceInterpolator
import com.norvenia.stickers.utils.UtilsCommon

import icepick.State

import java.lang.ref.WeakReference
import java.text.MessageFormat
import java.util.Arrays
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale
import java.util.Objects
import java.util.Random
import java.util.concurrent.atomic.AtomicLong

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener
import net.yslibrary.android.keyboardvisibilityevent.SimpleUnregistrar
import net.yslibrary.android.keyboardvisibilityevent.Unregistrar

import unnamed.GoogleReviewCallback
import unnamed.ReviewFlowListener
import unnamed.ConnectionChangeCallback
import unnamed.DeepLinkParamsTask
import unnamed.DeepLinkCallback
import unnamed.ErrorAnimatorListener
import unnamed.LoginCallback
import unnamed.RetryClickListener

/**
 * Acts as the tab's page-selection listener, loader callback, back-press handler,
 * keyboard-visibility listener and WebViewController all at once, so the host activity, the
 * LoaderManager and the web processors call straight into this instance.
 */
open class WebTabFragment : ToolbarFragment(),
    MainTabsFragment.OnPageSelectedListener,
    LoaderCallbacks<Pair<String?, Int?>>,
    OnBackPressedListener,
    KeyboardVisibilityEventListener,
    WebViewController {

    /**
     * Created with the fragment and kept across view recreation; onBackPressed delegates to it,
     * and it tracks whether a JavaScript back query is still waiting for an answer.
     */
    val webBackListener = WebOnBackPressedListener()
    var tabId = 0
    var legacyId: String? = null
    /**
     * Set from the Tab's legacyId when the arguments hold a "tab" parcelable, otherwise built as
     * "web_tab_" + legacyId; the subscription processor receives it as its key.
     */
    var webTabKey: String? = null
    var swipeRefresh: SwipeRefreshLayout? = null
    var webView: WebViewEx? = null
    var webViewClient: WebTabWebViewClient? = null
    var jsController: JsController? = null
    var jsPriceSetter: JsPriceSetter? = null

    /**
     * Resolved from the mainBgColor theme attribute in onViewCreated and applied again by
     * resetState, including after the WebView is switched to about:blank.
     */
    var backgroundColor = 0

    /**
     * Built in onCreate, before any view exists, because WebTabWebViewClient puts this instance
     * into its processor chain when the client is constructed.
     */
    var editMaskProcessor: EditMaskEventProcessor? = null

    /**
     * Created lazily on the first login request, so the login callback is registered with
     * LoginManager only once per fragment.
     */
    var callbackManager: CallbackManager? = null

    @JvmField
    @State
    var mCurrentUrl: String? = null

    @JvmField
    @State
    var mJsCallbackFunc: String? = null

    @JvmField
    @State
    var mMainUrl: String? = null

    @JvmField
    @State
    var mMainUrlWithCommonParams: String? = null

    @JvmField
    @State
    var mOnPageSelected = false

    @JvmField
    @State
    var mSubsParams: HashMap<String, String?>? = null

    @JvmField
    @State
    var mUrlToLoad: String? = null

    var keyboardUnregistrar: Unregistrar? = null
    /**
     * True only while this fragment has applied its keyboard-open status bar color, so the color
     * is restored only when this fragment changed it.
     */
    var statusBarOverridden = false
    /**
     * Created once per fragment instance, but registered on every onViewCreated and unregistered
     * in onDestroyView, so each view lifecycle holds exactly one registration.
     */
    var contentObserver: ContentObserver? = null

    /**
     * Created by the "preloadAd" action and reused by "showAd"; it is replaced only when the
     * configured unit id changes or the current ad can no longer load.
     */
    var interstitialAd: AdMobInterstitialAd? = null

    // Error
    var errorContainer: View? = null
    var retryButton: View? = null
    var errorText: TextView? = null
    /**
     * Created in onViewCreated before createWebViewClient runs, because the client puts this
     * instance into its processor chain at construction time.
     */
    var timeoutProcessor: TimeoutProcessor? = null

    @JvmField
    @State
    var mClearHistory = false

    @JvmField
    @State
    var mOnStopTime = Long.MAX_VALUE

    /**
     * Tells the page it became visible through webview_tab_selected() and takes over back presses,
     * but only when the host is a ToolbarActivity.
     */
    override fun onPageSelected() {
        mOnPageSelected = true
        jsController?.flushScripts("webview_tab_selected();")
        val activity = activity
        if (activity is ToolbarActivity) activity.setOnBackPressedListener(this)
    }

    /**
     * Removes the back listener only if it is still this fragment, so a listener that another tab
     * installed meanwhile stays in place.
     */
    override fun onPageUnselected() {
        mOnPageSelected = false
        val activity = activity
        if (activity is ToolbarActivity) {
            val baseActivity: BaseActivity = activity
            if (baseActivity.onBackPressedListener === this) {
                baseActivity.onBackPressedListener = null
            }
        }
    }

    /**
     * Resizes the window while the keyboard is open and pans it otherwise, and hides
     * MainActivity's navigation while the keyboard is showing.
     */
    @TargetApi(21)
    fun updateKeyboardMode(isOpen: Boolean) {
        if (UtilsCommon.isDead(this)) return
        val window = requireActivity().window
        if (window != null) {
            window.setSoftInputMode(if (isOpen) WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE else WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
            val mainActivity = activity
            if (mainActivity is MainActivity) {
                mainActivity.setNavigationVisible(!isOpen)
            }

            // The host must be a BaseActivity from this point on, even when it is not a
            // MainActivity.
            val baseActivity = mainActivity as BaseActivity
            val currentStatusBarColor = baseActivity.getThemeStatusBarColor(mainActivity)
            val windowStatusBarColor: Int? = baseActivity.getWindow().statusBarColor
            // The surface color is applied only when the window still has the theme's status bar
            // color, so a status bar color that something else set on purpose is left alone.
            if (isOpen && (windowStatusBarColor == null || windowStatusBarColor == currentStatusBarColor)) {
                val color = MaterialColors.getColor(
                    baseActivity,
                    R.attr.colorSurface,
                    -1
                )
                baseActivity.setStatusBarColor(color)
                statusBarOverridden = true
            } else if (!isOpen && statusBarOverridden) {
                baseActivity.restoreStatusBarColor(mainActivity)
                statusBarOverridden = false
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // When onCreateView fell back to the web_tab_error layout, its root has this id and none
        // of the views below exist, so the rest of the setup is skipped.
        if (view.getId() == R.id.web_error_container) return

        val context = requireContext()
        val arguments = requireArguments()
        // Accepts two argument layouts: a full Tab parcelable under "tab", or the uid plus legacy
        // id written by createArguments.
        if (arguments.containsKey("tab")) {
            val tab = arguments.getParcelable<Tab>("tab")!!
            tabId = tab.id
            legacyId = tab.legacyId
            webTabKey = legacyId
        } else {
            tabId = arguments.getInt(Intent.EXTRA_UID)
            legacyId = arguments.getString("tab_legacy_id")
            webTabKey = StringBuilder("web_tab_")
                .append(legacyId)
                .toString()
        }

        swipeRefresh = view.findViewById(R.id.swipe_refresh_layout)
        Utils.setupSwipeRefreshColors(swipeRefresh)
        // Pulling to refresh disables the gesture until the load ends; stopRefreshing and
        // showError leave it disabled again.
        swipeRefresh!!.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                if (UtilsCommon.isDead(this@WebTabFragment)) return
                swipeRefresh?.isEnabled = false
                refreshContent()
            }
        })
        // Stays disabled at start; only refreshContent enables it, and only when a loader already
        // exists.
        swipeRefresh!!.isEnabled = false

        webView = view.findViewById(R.id.web_view)
        backgroundColor = MaterialColors.getColor(webView!!, R.attr.mainBgColor)

        // The controller is a fragment field, so after a view is recreated the existing instance
        // is bound to the new WebView instead of being replaced.
        if (jsController == null) {
            jsController = JsController(this, TAG, this, webView)
        } else {
            jsController!!.bindWebView(this, webView)
        }

        jsPriceSetter = JsPriceSetter(this, TAG)

        errorContainer = view.findViewById(R.id.web_error_container)
        errorText = view.findViewById(R.id.error_text)
        retryButton = view.findViewById(R.id.retry)
        retryButton!!.setOnClickListener(RetryClickListener(this))

        // On timeout, logs a timeout analytics event with the URL currently shown and then goes
        // through the normal error screen.
        timeoutProcessor =
            object : TimeoutProcessor(context, viewLifecycleOwner, legacyId) {

                override fun onTimeout() {
                    AnalyticsEvent.logWebTabError(
                        context,
                        true,
                        null,
                        "web_tab_timeout",
                        this@WebTabFragment.legacyId,
                        this@WebTabFragment.webView!!.url
                    )
                    showError(WebTimeoutException())
                }
            }


        // If configuring the WebView fails, the WebView is destroyed; with webView null, showError
        // hides the retry button and later load calls return early.
        try {
            webView!!.setBackgroundColor(backgroundColor)
            // The client is kept across view recreation, and it must be built after jsController
            // and timeoutProcessor exist, because its processor chain reads both at construction.
            if (webViewClient == null) {
                webViewClient = createWebViewClient()
            }
            webView!!.setWebViewClient(webViewClient!!)
            webView!!.setWebChromeClient(FixVideoPosterWebChromeClient(TAG))
            val s = webView!!.getSettings()
            Utils.setupWebSettings(s)
            s.setDomStorageEnabled(true)
            s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE)
        } catch (t: Throwable) {
            destroyWebView()
            showError(t)
        }

        mUrlToLoad = null
        if (!UtilsCommon.isOnline(context)) {
            showError(NoInternetException(context))
        } else {
            // Restore path: the saved history is restored, and the URL that was current is
            // resolved and prepared again, which gives it fresh parameters and a new rnd value.
            val state = savedInstanceState?.getBundle(SAVED_WEB_VIEW)
            if (state != null && state.size() > 0) {
                webView!!.restoreState(state)
                var s: String? = null
                try {
                    s = webView!!.getUrl()
                    if (!TextUtils.isEmpty(s) && URLUtil.isValidUrl(s)) {
                        val resolvedUrl = webViewClient!!.resolveUrl(context, s)
                        val preparedUrl = webViewClient!!.prepareUrl(resolvedUrl)
                        // Steps back to the oldest history entry before loading the prepared URL;
                        // without any back history it loads the URL and clears the history
                        // instead.
                        if (webView!!.canGoBack()) {
                            do {
                                webView!!.goBack()
                            } while (webView!!.canGoBack())
                            webView!!.loadUrl(preparedUrl!!)
                        } else {
                            webView!!.loadUrl(preparedUrl!!)
                            webView!!.clearHistory()
                        }

                        // Recorded so that onPageFinished ignores the restored page finishing and
                        // waits for this URL.
                        mUrlToLoad = preparedUrl
                    }
                } catch (t: Throwable) {
                    t.printStackTrace()
                    AnalyticsUtils.logMessage("this.mWebView.getUrl() = $s")
                    AnalyticsUtils.logException(t, context)
                }
            } else {
                // Fresh start: the deduplication fields are cleared so that the loader's first
                // delivery is always loaded.
                mMainUrl = null
                mCurrentUrl = null
                mUrlToLoad = null
                mSubsParams = null
                loadIfConnected()
            }
        }

        // The returned unregistrar is released in onDestroyView.
        keyboardUnregistrar = Utils.registerKeyboardListener(getHostActivity(), this)
        ConnectionLiveData.subscribe(
            context,
            this,
            ConnectionChangeCallback(this)
        )

        // When the banner preloader's content URI or any descendant changes, the state is reset
        // without blanking the page and the tab is refreshed, so the current page stays visible
        // while the new load runs.
        if (contentObserver == null)
            contentObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
                override fun onChange(selfChange: Boolean) {
                    resetState(false)
                    refreshContent()
                }

                override fun deliverSelfNotifications(): Boolean {
                    return false
                }
            }
        context.contentResolver.registerContentObserver(
            WebBannerPreloaderService.getContentUri(),
            true,
            contentObserver!!
        )
    }

    /**
     * The field is cleared before destroy is called, so the rest of the fragment sees null even if
     * destroy throws; a throw is only logged.
     */
    fun destroyWebView() {
        val g = webView ?: return
        webView = null
        try {
            g.destroy()
        } catch (e: Throwable) {
            e.printStackTrace()
            AnalyticsUtils.logException(e, requireContext())
        }
    }

    /**
     * Hook for subclasses to supply their own client; the default retries on errors, so sub-frame
     * HTTP errors do not replace the page with the error screen.
     */
    open fun createWebViewClient(): WebTabWebViewClient {
        return WebTabWebViewClient(this, true)
    }

    /**
     * A "tab_url" argument skips the tab loader: the fixed URL is delivered with a null timeout.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Pair<String?, Int?>> {
        val arguments = arguments
        if (arguments != null && arguments.containsKey("tab_url")) {
            return FakeWebTabLoader(
                requireContext(),
                Pair.create(arguments.getString("tab_url"), null)
            )
        }
        return WebTabLoader(requireContext(), tabId)
    }

    /**
     * Results from any other loader id are ignored; the pair carries the URL first and the timeout
     * second.
     */
    override fun onLoadFinished(loader: Loader<Pair<String?, Int?>>, data: Pair<String?, Int?>?) {
        if (loader.id != getLoaderId()) return
        startLoadingUrl(data?.first, data?.second)
    }

    override fun onLoaderReset(loader: Loader<Pair<String?, Int?>>) {
    }

    /**
     * initLoader reuses an existing loader with this id, so a repeated call can deliver the cached
     * result again; startLoadingUrl then skips it as a duplicate.
     */
    open fun startLoader() {
        LoaderManager.getInstance(this)
            .initLoader(getLoaderId(), null, this)
    }

    /**
     * Logs the error even when the fragment is dead, but only updates the UI while it is alive. It
     * blanks the page, stops refreshing, cancels the timeout and destroys the loader, so the next
     * refresh runs the full loadIfConnected path.
     */
    fun showError(t: Throwable) {
        val context = context
        Log.e(TAG, "", t)
        AnalyticsUtils.logException(t, context)

        if (UtilsCommon.isDead(this)) return

        resetState(true)

        if (swipeRefresh != null) {
            swipeRefresh!!.setRefreshing(false)
            swipeRefresh!!.isEnabled = false
        }
        timeoutProcessor!!.cancelTimeout()
        LoaderManager.getInstance(this).destroyLoader(getLoaderId())

        val explanation = ErrorHandler.getErrorMessage(context, t, false)

        errorContainer!!.visibility = View.VISIBLE
        // Retry is hidden when no WebView exists, because a retry could not load anything.
        retryButton!!.visibility = if (webView == null) View.GONE else View.VISIBLE
        // When the device is offline, the generic no-connection text replaces whatever message the
        // error produced.
        errorText!!.text =
            if (!UtilsCommon.isOnline(requireContext())) getString(R.string.no_connection) else explanation

        errorText!!.clearAnimation()
        errorText!!.translationY = 0f
        // Bounce animation from 0 to 16 dp over 700 ms, restarted from 0 each time an error is
        // shown.
        errorText!!.animate().translationY(UtilsCommon.dpToPx(16).toFloat())
            .setDuration(700)
            .setInterpolator(CustomBounceInterpolator())
            .setListener(ErrorAnimatorListener(this))
            .start()
    }

    /**
     * Loads a loader-delivered URL unless the same URL and the same subscription state were
     * already loaded.
     */
    open fun startLoadingUrl(url: String?, timeout: Int?) {
        if (UtilsCommon.isDead(this) || url == null) return

        val info =
            AnalyticsDeviceInfo.getInstance(requireContext())
        val subsParams = LinkedHashMap<String, String?>(5).apply {
            put("is_pro", info.isPro)
            put("subs_id", info.subsId)
            put("subs_state", info.subsState)
            put("subs_is_trial", info.subsIsTrial)
            put("subs_reason", info.subsReason)
        }

        // Example: the loader delivers the same URL again after onStart while subscription info is
        // unchanged, so nothing reloads; if subs_state changed in between, the maps differ and the
        // page loads again.
        if (UtilsCommon.isEqual(subsParams, mSubsParams) && (url == mMainUrl || url == mCurrentUrl)) {
            return
        }

        // The fields are recorded before the WebView null check, so a later delivery of the same
        // URL with unchanged subscription state is treated as a duplicate.
        mMainUrl = url
        mCurrentUrl = null
        mUrlToLoad = null
        mSubsParams = subsParams

        if (UtilsCommon.isDead(this) || webView == null) return

        // A non-null but empty URL passes the first check and is reported here as an error.
        if (TextUtils.isEmpty(url)) {
            showError(Throwable("web_tab url is empty"))
            return
        }

        try {
            // Falls back to the raw URL when there is no client or when preparing the URL yields
            // an empty result.
            var loadUrl: String = url
            if (webViewClient != null) {
                val resolvedUrl = webViewClient!!.resolveUrl(requireContext(), loadUrl)
                val preparedUrl = webViewClient!!.prepareUrl(resolvedUrl)
                if (!TextUtils.isEmpty(preparedUrl)) loadUrl = preparedUrl!!
            }

            // The timeout starts before loadUrl, using the value the loader delivered, which is
            // null for the fixed-URL loader.
            timeoutProcessor!!.onStartLoading(timeout)

            mMainUrlWithCommonParams = loadUrl
            webView!!.loadUrl(loadUrl)
            mClearHistory = true
        } catch (t: Throwable) {
            showError(t)
        }
    }

    /**
     * Hides the error screen; with an existing loader it asks that loader to reload, and the
     * result comes back through onLoadFinished, otherwise it starts loading from scratch.
     */
    fun refreshContent() {
        if (webView == null) return

        ErrorHandler.clear()

        errorContainer!!.visibility = View.GONE
        val loader = LoaderManager.getInstance(this).getLoader<Any>(getLoaderId())
        if (loader != null) {
            if (swipeRefresh != null) {
                swipeRefresh!!.setRefreshing(true)
                swipeRefresh!!.isEnabled = true
            }
            loader.onContentChanged()
        } else {
            loadIfConnected()
        }
    }

    /**
     * Requests read permissions through the Facebook login SDK; an empty or null list becomes an
     * empty request, and the result reaches LoginCallback.
     */
    fun loginWithPermissions(permissionList: Array<String>?) {
        val requiredPerms =
            if (UtilsCommon.isEmpty(permissionList)) null else Arrays.asList(
                *permissionList!!
            )

        if (callbackManager == null) {
            callbackManager = CallbackManagerImpl()
            LoginManager.getInstance()
                .registerCallback(callbackManager, LoginCallback(this))
        }

        LoginManager.getInstance()
            .logInWithReadPermissions(this, callbackManager!!, requiredPerms.orEmpty())

    }

    /**
     * Clears every field used for deduplication, so the next startLoadingUrl loads even an
     * unchanged URL; with resetWebViewContent the page is replaced by about:blank.
     */
    fun resetState(resetWebViewContent: Boolean) {
        val local = webView ?: return
        local.setBackgroundColor(backgroundColor)
        mMainUrl = null
        mCurrentUrl = null
        mUrlToLoad = null
        mClearHistory = true
        mSubsParams = null
        if (resetWebViewContent) {
            local.loadUrl("about:blank")
            local.setBackgroundColor(backgroundColor)
        }
    }

    /**
     * Returns true only when a load was actually started; being offline shows the no-connection
     * error instead.
     */
    fun loadIfConnected(): Boolean {
        if (webView == null) return false

        val context = context
        if (!UtilsCommon.isOnline(context)) {
            showError(NoInternetException(context))
            return false
        }

        if (swipeRefresh != null) {
            swipeRefresh!!.isRefreshing = true
        }
        startLoader()
        return true
    }

    /**
     * Open so that subclasses can use their own loader id; every loader lookup in this class goes
     * through this method.
     */
    open fun getLoaderId(): Int {
        return 1413397399
    }

    /**
     * Without a loader it does a full refresh; with one, the current page reloads in place and
     * scrolls to the top, but only when the refresh layout exists.
     */
    override fun reloadContent() {
        if (UtilsCommon.isDead(this)) return
        if (LoaderManager.getInstance(this).getLoader<Any>(getLoaderId()) == null) {
            refreshContent()
        } else {
            if (webView == null) return
            if (swipeRefresh != null) {
                swipeRefresh!!.setRefreshing(true)
                webView!!.reload()
                webView!!.scrollTo(0, 0)
            }
        }
    }

    /**
     * Ready means resumed, holding a main or current URL, owning a WebView and having had
     * onPageFinished accept the expected page; the back handler asks JavaScript only in this
     * state.
     */
    override fun isReady(): Boolean {
        return isResumed && (!TextUtils.isEmpty(mCurrentUrl) || !TextUtils.isEmpty(mMainUrl)) && webView != null && webViewClient?.pageLoaded == true
    }

    override fun onBackPressed(systemBackKey: Boolean): Boolean {
        return !UtilsCommon.isDead(this) && webBackListener.onBackPressed(systemBackKey)
    }

    /**
     * Request code 7373 matches the login activity started by the "nativeInstagramPerms" action; a
     * cancelled result produces a result field of "".
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            7373 -> {
                val token =
                    if (resultCode == Activity.RESULT_OK) data!!.getStringExtra("insta_result_token") else null
                if (!TextUtils.isEmpty(mJsCallbackFunc) && !UtilsCommon.isDead(this)) {
                    if (webView != null && jsController != null) {
                        val permsResult =
                            PermissionsResult(token, null, null)
                        // Example: callback "onPerms" and token "abc" produce a call to onPerms
                        // with the JSON of a PermissionsResult whose result is "abc" and whose
                        // granted and declined are null.
                        val result =
                            "" + mJsCallbackFunc + "(" + Helper.getGson().toJson(permsResult) + ")"
                        jsController!!.flushScripts(result)
                    }
                }
            }
        }
    }

    /**
     * The processor writes its callback name into mJsCallbackFunc so that the name survives
     * recreation, and it sends mask results to the page through jsController.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        editMaskProcessor = object :
            EditMaskEventProcessor(this, mJsCallbackFunc, "webtab") {
            override fun setCallbackFunc(callbackFunc: String?) {
                mJsCallbackFunc = callbackFunc
            }

            override fun onMaskResult(script: String?) {
                jsController?.flushScripts(script)
            }
        }
    }

    /**
     * If inflating the web layout throws, the error is logged and a fallback layout showing the
     * message is returned; onViewCreated recognises that layout by its root id.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        try {
            return inflater.inflate(R.layout.web_tab, container, false)
        } catch (t: Throwable) {
            val context = requireContext()
            t.printStackTrace()
            AnalyticsUtils.logException(t, context)
            val layout = inflater.inflate(R.layout.web_tab_error, container, false)
            val error = layout.findViewById<TextView>(R.id.error_text)
            error.text =
                getString(R.string.error_unknown, t.message)
            return layout
        }
    }

    /**
     * Releases the keyboard listener and the content observer and restores the keyboard-open
     * window changes before the WebView is destroyed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        val unregistrar = keyboardUnregistrar
        if (unregistrar != null) {
            (unregistrar as SimpleUnregistrar).unregister()
        }

        if (contentObserver != null) {
            requireContext().contentResolver.unregisterContentObserver(contentObserver!!)
        }

        // Passing false restores the navigation and any status bar color this fragment overrode,
        // so the activity does not keep the keyboard styling.
        updateKeyboardMode(false)
        destroyWebView()

        val webView = this.webView
        this.webView = null
        webView?.destroySafely()
    }

    override fun onVisibilityChanged(isOpen: Boolean) {
        Log.i(TAG, "onKeyboard VisibilityChanged: isOpen=$isOpen")
        updateKeyboardMode(isOpen)
    }

    /**
     * With no loader and a connection, a full refresh runs; otherwise, if the time since onStop
     * exceeds the expiration setting, the state is reset and the tab refreshed. Example: stopped
     * at 1,000,000 ms, restarted at 1,700,000 ms, expiration 600,000 ms, so 700,000 exceeds it and
     * the tab reloads.
     */
    override fun onStart() {
        super.onStart()
        if (UtilsCommon.isDead(this)) return
        webView?.resumeSafely()
        if (LoaderManager.getInstance(this).getLoader<Any>(getLoaderId()) == null
            && UtilsCommon.isOnline(requireContext())
        ) {
            refreshContent()
        } else if (System.currentTimeMillis() - mOnStopTime > Settings.getWebTabExpirationTime(
                requireContext()
            )
        ) {
            resetState(false)
            refreshContent()
        }
    }

    /**
     * Records the stop time that onStart uses for its expiration check.
     */
    override fun onStop() {
        super.onStop()
        mOnStopTime = System.currentTimeMillis()
        webView?.pauseSafely()
    }

    /**
     * The WebView state goes into a nested bundle that onViewCreated restores only when it is
     * present and not empty.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (webView != null) {
            val wvBundle = Bundle()
            webView!!.saveState(wvBundle)
            outState.putBundle(SAVED_WEB_VIEW, wvBundle)
        }
    }

    /**
     * JSON payload passed to the page's login callbacks; result is never null, since a missing
     * token becomes "".
     */
    class PermissionsResult(
        requestToken: String?,
        granted: String?,
        declined: String?
    ) {
        @JvmField
        @SerializedName("result")
        var result: String?

        @JvmField
        @SerializedName("granted")
        var granted: String?

        @JvmField
        @SerializedName("declined")
        var declined: String?

        init {
            this.result = if (requestToken == null) "" else requestToken
            this.granted = granted
            this.declined = declined
        }

        companion object {
            @JvmStatic
            fun fromAccessToken(token: AccessToken?): PermissionsResult {
                var token = token
                if (token == null || token.isExpired || TextUtils.isEmpty(token.token)) {
                    token = null
                }
                var result: String? = null
                var granted: String? = null
                var declined: String? = null
                if (token != null) {
                    result = token.token
                    val grantedPerms = token.permissions
                    val declinedPerms = token.declinedPermissions
                    granted =
                        if (UtilsCommon.isEmpty(grantedPerms)) "" else TextUtils.join(
                            ",",
                            grantedPerms
                        )
                    declined =
                        if (UtilsCommon.isEmpty(declinedPerms)) "" else TextUtils.join(
                            ",",
                            declinedPerms
                        )
                }
                return PermissionsResult(result, granted, declined)
            }
        }
    }

    /**
     * Inner class that reads and writes the fragment's URL fields. Its processor properties are
     * initialised when it is constructed, so jsController (asserted non-null), timeoutProcessor
     * and editMaskProcessor must already exist at that point.
     */
    open inner class WebTabWebViewClient(fragment: Fragment, @JvmField val retryOnError: Boolean) :
        BaseWebViewClient(fragment.requireContext(), retryOnError), ActionCallBack {

        /**
         * Set to false whenever a navigation starts here, and to true only when onPageFinished
         * accepts the page; isReady depends on it.
         */
        @JvmField
        var pageLoaded = false

        /**
         * When a callback name is given, the page receives an error object carrying msg; logging
         * happens only when a throwable is present.
         */
        override fun onFailure(uri: Uri, callbackFunc: String?, msg: String?, t: Throwable?) {
            if (callbackFunc != null) {
                jsController?.flushScripts("$callbackFunc({\"error\":\"$msg\"})")
            }

            val message = "$msg, uri: $uri"
            if (t != null) {
                Log.e(TAG, message, t)
                AnalyticsUtils.logMessage(message)
                AnalyticsUtils.logException(t, this@WebTabFragment.context)
            }
        }

        override fun getLifecycleOwner(): LifecycleOwner? {
            return fragmentRef.get()
        }

        /**
         * Handles the actions that need the fragment itself. Every call returns false while the
         * fragment is dead or not resumed, and returns false for actions it does not know.
         */
        @JvmField
        val jsActionProcessor: ActionProcessor = object : ActionProcessor {
            override fun process(
                action: String,
                uri: Uri
            ): Boolean {
                if (UtilsCommon.isDead(this@WebTabFragment) ||
                    !this@WebTabFragment.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
                ) return false

                var queryFunc: String?
                when (action) {
                    "getDeeplinkParams" -> {
                        queryFunc = uri.getQueryParameter("func")
                        val clear = uri.getQueryParameter("clear")
                        if (TextUtils.isEmpty(queryFunc)) {
                            onFailure(uri, null, "missing callback func", null)
                            return true
                        }

                        val appContext = requireContext().applicationContext
                        val callback = queryFunc!!
                        val shouldClear = !TextUtils.isEmpty(clear) && ("1" == clear!!.trim { it <= ' ' })
                        val task = DeepLinkParamsTask(appContext, tabId, shouldClear)
                        KtUtils.executeAsyncOnLifecycle(
                            "getDeepLinkParams",
                            this@WebTabFragment,
                            task,
                            DeepLinkCallback(this@WebTabFragment, callback)
                        )
                        return true
                    }

                    "preloadAd" -> {
                        // Without interstitial settings for this tab, the action is accepted and
                        // does nothing.
                        val adSettings: Settings.Ads.AdSettings =
                            Settings.getWebInterstitialAdSettings(requireContext(), legacyId)
                                ?: return true
                        val currentAd: AdSettingsWrapper? = interstitialAd
                        // A new ad is created when there is none, when the configured unit id
                        // differs from the current ad's, or when the current ad can no longer
                        // load.
                        if (currentAd == null || !TextUtils.equals(
                                adSettings.unitId,
                                currentAd.adSettings.unitId
                            ) || !interstitialAd!!.canLoad()
                        ) {
                            interstitialAd =
                                AdMobInterstitialAd(
                                    requireContext(),
                                    adSettings,
                                    legacyId,
                                    -1
                                )
                            interstitialAd!!.onClose()
                        }
                        return true
                    }

                    "showAd" -> {
                        // Both callback names are required. adShown is always called at once with
                        // 1 or 0; adClosed is called only after a shown ad closes.
                        queryFunc = uri.getQueryParameter("adShown")
                        if (TextUtils.isEmpty(queryFunc)) {
                            onFailure(uri, null, "missing callback func", null)
                            return true
                        }

                        val adClosed = uri.getQueryParameter("adClosed")
                        if (TextUtils.isEmpty(adClosed)) {
                            onFailure(uri, null, "missing callback func", null)
                            return true
                        }

                        var isAvailableAndCanBeShown = false
                        val currentAd: Ad? = interstitialAd
                        // Example: an ad exists, can load and has finished loading, so adShown(1)
                        // runs, the ad shows, and adClosed() follows when it closes; in any other
                        // case adShown(0) runs and nothing is shown.
                        if (currentAd != null && currentAd.canLoad() && interstitialAd!!.isLoaded()) {
                            isAvailableAndCanBeShown = true
                        }
                        jsController?.flushScripts(queryFunc + "(" + (if (isAvailableAndCanBeShown) "1" else "0") + ")")
                        if (isAvailableAndCanBeShown) {
                            interstitialAd!!.show(this@WebTabFragment, InterstitialAd.Callback {
                                jsController?.flushScripts("$adClosed()")
                            })
                        }
                        return true
                    }

                    "nativeFacebookPerms" -> {
                        queryFunc = uri.getQueryParameter("func")
                        if (TextUtils.isEmpty(queryFunc)) {
                            onFailure(uri, null, "missing callback func", null)
                            return true
                        }

                        // Spaces are removed and the list is split on commas with trailing empty
                        // entries dropped; "email, user_photos," becomes ["email", "user_photos"],
                        // and no perms gives a null list.
                        val perms = uri.getQueryParameter("perms")
                        var permissions: Array<String>? = null
                        if (!TextUtils.isEmpty(perms)) {
                            try {
                                val trimmedPerms = perms!!.replace(" ", "")
                                permissions = if (UtilsCommon.contains(trimmedPerms, ',')) {
                                    trimmedPerms.split(",").dropLastWhile { it.isEmpty() }.toTypedArray()
                                } else {
                                    arrayOf(trimmedPerms)
                                }
                            } catch (t: Throwable) {
                                onFailure(uri, queryFunc, "Invalid perms", t)
                                return true
                            }
                        }

                        ErrorHandler.clear()
                        errorContainer!!.visibility = View.GONE
                        if (UtilsCommon.isDead(this@WebTabFragment)) return true
                        // Stored so that LoginCallback, notifyPermissionsResult or
                        // onActivityResult can call the right page function later.
                        mJsCallbackFunc = queryFunc

                        val accessToken = AccessToken.getCurrentAccessToken()
                        // Without a usable token the login flow starts; otherwise the token is
                        // refreshed, and both success and failure report back through
                        // notifyPermissionsResult.
                        if (accessToken == null || accessToken.isExpired || TextUtils.isEmpty(accessToken.token)) {
                            loginWithPermissions(permissions)
                        } else {
                            val callback =
                                object : AccessToken.AccessTokenRefreshCallback {
                                    override fun OnTokenRefreshed(accessToken: AccessToken?) {
                                        notifyPermissionsResult(this@WebTabFragment, accessToken)
                                    }

                                    override fun OnTokenRefreshFailed(exception: FacebookException?) {
                                        notifyPermissionsResult(this@WebTabFragment, null)
                                    }
                                }
                            AccessTokenManager.getInstance().refreshCurrentAccessToken(callback)
                        }
                        return true
                    }

                    "nativeInstagramPerms" -> {
                        // Needs both a callback name and a scope; it does nothing while another UI
                        // action is blocking, which stops a second login activity from opening.
                        queryFunc = uri.getQueryParameter("func")
                        if (TextUtils.isEmpty(queryFunc)) {
                            onFailure(uri, null, "missing callback func", null)
                            return true
                        }
                        val perms = uri.getQueryParameter("perms")
                        if (TextUtils.isEmpty(perms)) {
                            onFailure(uri, queryFunc, "Empty perms", null)
                            return true
                        }

                        ErrorHandler.clear()
                        errorContainer!!.visibility = View.GONE
                        val fragment = this@WebTabFragment
                        if (UtilsCommon.isDead(fragment) || fragment.isUiActionBlocked()) return true
                        mJsCallbackFunc = queryFunc
                        Objects.requireNonNull(perms, "scope == null")
                        val context = fragment.context
                        val bundle = Bundle()
                        val authUrl = MessageFormat.format(
                            "https://api.instagram.com/oauth/authorize/?app_id={0}&redirect_uri={1}&response_type=code",
                            "YOUR_INSTAGRAM_APP_ID",
                            Uri.encode("https://auth.example/ig/app/access_token")
                        )
                        bundle.putBoolean("insta_use_graph_api", true)
                        // The requested scope is appended to the authorisation URL, and the
                        // activity result comes back under request code 7373.
                        val fullAuthUrl = if (!TextUtils.isEmpty(perms)) "$authUrl&scope=$perms" else authUrl
                        val intent = Intent(context, InstagramLoginActivity::class.java)
                        bundle.putString("insta_auth_url", fullAuthUrl)
                        bundle.putString(
                            "insta_redirect_url",
                            "https://auth.example/ig/app/access_token"
                        )
                        intent.putExtras(bundle)
                        ToolbarActivity.copyLaunchExtras(fragment.activity, intent)
                        fragment.startActivityForResult(intent, 7373)
                        // Marks the UI action so that repeated requests are ignored while the
                        // login activity is open.
                        fragment.markUiAction()
                        return true
                    }

                    "showBannerById" -> {
                        // An empty id is accepted as handled and ignored; otherwise a test banner
                        // named "Test_" + id opens in the portrait banner activity.
                        val bannerId = uri.getQueryParameter("id")
                        if (TextUtils.isEmpty(bannerId)) return true

                        val fragment: Fragment = this@WebTabFragment
                        val context = fragment.requireContext()
                        val intent = Intent(context, WebBannerTestActivityPortrait::class.java)
                        val banner = Banner("Test_$bannerId", false)
                        val extras = Bundle()
                        extras.putParcelable(Banner.EXTRA, banner)
                        extras.putSerializable("query_params", null)
                        extras.putBoolean("show_due_to_user_action", false)
                        extras.putString("banner_id", bannerId)
                        fragment.startActivity(intent.putExtras(extras))
                        return true
                    }

                    "rateApp" -> {
                        // The callback is optional; without a func no review callback object is
                        // created. Any failure while starting the review flow is only logged, and
                        // the action always counts as handled.
                        val callbackFunc = uri.getQueryParameter("func")
                        val activity = this@WebTabFragment.getHostActivity()
                        val callback = if (!TextUtils.isEmpty(callbackFunc)) {
                            GoogleReviewCallback(this@WebTabFragment, callbackFunc!!)
                        } else {
                            null
                        }
                        Log.i(RateUsDialogFragment.TAG, "try to show Google Play dialog")
                        try {
                            val applicationContext = activity.applicationContext
                            // Uses the application context when there is one, and the activity
                            // otherwise.
                            val context: Context = applicationContext ?: activity
                            val manager = ReviewManagerFactory.create(context)
                            val request = manager.requestReviewFlow()
                            request.addOnCompleteListener(ReviewFlowListener(activity, callback, manager))
                        } catch (t: Throwable) {
                            t.printStackTrace()
                            AnalyticsUtils.logException(t, activity)
                        }
                        return true
                    }
                }

                return false
            }
        }

        /**
         * Subscription and purchase actions, keyed by the tab id as a string and by webTabKey.
         */
        @JvmField
        val subscriptionProcessor: ActionProcessor =
            object : FragmentSubscriptionAndPurchaseActionProcessor(
                this@WebTabFragment,
                tabId.toString(),
                webTabKey
            ) {}

        /**
         * Every processor is built once when the client is constructed, so it keeps the
         * jsController, timeoutProcessor and editMaskProcessor instances that existed at that
         * moment.
         */
        @JvmField
        val multiProcessor: ActionProcessor = MultiActionProcessor(
            OpenUrlEventProcessor(
                this@WebTabFragment.context,
                this
            ),
            jsActionProcessor,
            subscriptionProcessor,
            NativePhotoSelectProcessor(
                this@WebTabFragment,
                this,
                jsController
            ),
            NativeInstalledAppsProcessor(
                this@WebTabFragment.context,
                this,
                jsController
            ),
            GetAppVersionCodeProcessor(
                this,
                jsController
            ),
            OpenBannerProcessor(
                this@WebTabFragment,
                this,
                jsController!!
            ),
            NativeAnalyticsEventProcessor(
                this@WebTabFragment.context,
                legacyId
            ),
            CelebChallengeEventProcessor(
                this@WebTabFragment,
                legacyId
            ),
            DollEventProcessor(
                this@WebTabFragment,
                legacyId
            ),
            editMaskProcessor,
            object : NeuroPortraitActionProcessor(
                this@WebTabFragment.context,
                legacyId
            ) {
                // Shares the fragment's UI action block, so a neuro portrait launch and a login
                // launch cannot both start from repeated taps.
                override fun isLaunched(): Boolean {
                    return this@WebTabFragment.isUiActionBlocked()
                }

                override fun markLaunched() {
                    this@WebTabFragment.markUiAction()
                }

                override fun prepareIntent(intent: Intent): Intent {
                    return ToolbarActivity.copyLaunchExtras(this@WebTabFragment.activity, intent)
                }
            },
            GetCommonParamsProcessor(
                this@WebTabFragment.requireContext(),
                this,
                jsController
            ),
            NativeShareProcessor(
                this@WebTabFragment,
                this,
                jsController!!
            ),
            timeoutProcessor
        )

        /**
         * Weak reference, so getLifecycleOwner returns null once the fragment has been collected
         * instead of keeping it alive.
         */
        @JvmField
        val fragmentRef: WeakReference<Fragment> = WeakReference(fragment)

        /**
         * Hook for subclasses to swap the processor chain used for callback URLs.
         */
        open fun getActionProcessor(): ActionProcessor {
            return multiProcessor
        }

        /**
         * Logs the error together with a flag telling whether the WebView shows the main URL.
         * While online, sub-frame errors on a retrying client only stop the refresh spinner;
         * main-frame errors, offline errors and a non-retrying client show the error screen.
         */
        override fun onHttpError(
            url: String?,
            mainFrame: Boolean,
            code: Int?,
            description: String?
        ) {
            val context = this@WebTabFragment.context
            val webView = this@WebTabFragment.webView
            if (webView != null && context != null) {
                AnalyticsEvent.logWebTabError(
                    context,
                    TextUtils.equals(mMainUrlWithCommonParams, webView.url),
                    code,
                    description,
                    legacyId,
                    url
                )
            }

            // Example: description "Not Found" and URL u give "Not Found, url: u"; without a
            // description the message is just "url: u".
            val msg: String? = if (TextUtils.isEmpty(description)) "url: $url"
            else "$description, url: $url"
            val error = HttpException(code, msg, description)

            if (retryOnError && !mainFrame && UtilsCommon.isOnline(
                    this@WebTabFragment.context
                )
            ) {
                Log.e(TAG, "", error)
                AnalyticsUtils.logException(error, this@WebTabFragment.context)
                val currentWebView = this@WebTabFragment.webView
                stopRefreshing(currentWebView?.url)
            } else {
                showError(error)
            }
        }

        @Suppress("DEPRECATION")
        override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
            if (UtilsCommon.isDead(
                    this@WebTabFragment
                )
            ) return true
            if (TextUtils.isEmpty(url)) return true
            else if (WebActionUriParser.isCallbackString(url)) {
                WebActionUriParser.processString(
                    url,
                    getActionProcessor()
                )
                return true
            } else if (super.shouldOverrideUrlLoading(view, url)) {
                return true
            }

            mCurrentUrl = url
            pageLoaded = false

            var loadUrl: String? = resolveUrl(this@WebTabFragment.context, url)
            loadUrl = prepareUrl(loadUrl)
            // If preparing the URL gives nothing, returning false lets the WebView load the
            // original URL itself.
            if (TextUtils.isEmpty(loadUrl)) {
                return false
            }

            view.loadUrl(loadUrl!!)
            return true
        }

        @TargetApi(21)
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest?): Boolean {
            if (UtilsCommon.isDead(
                    this@WebTabFragment
                )
            ) return true
            if (request == null) return true
            var uri: Uri? = request.url
            if (UtilsCommon.isEmpty(uri)) return true
            else if (WebActionUriParser.isCallbackUri(uri)) {
                WebActionUriParser.processUri(
                    uri,
                    getActionProcessor()
                )
                return true
            } else if (super.shouldOverrideUrlLoading(view, request)) {
                return true
            }

            mCurrentUrl = uri.toString()
            pageLoaded = false

            uri = resolveUri(this@WebTabFragment.context, uri)
            uri = appendRandomQuery(uri)
            if (UtilsCommon.isEmpty(uri)) {
                return false
            }

            view.loadUrl(uri.toString())
            return true
        }

        /**
         * Adds the device analytics parameters to every URI except those whose host ends with
         * instagram.com, in any letter case; a URI with no host also gets them. If adding fails,
         * the unchanged URI is returned.
         */
        open fun resolveUri(context: Context?, original: Uri?): Uri? {
            if (UtilsCommon.isEmpty(original)) return null
            var parsed = original!!
            try {
                val host = parsed.host
                if (TextUtils.isEmpty(host) || !host!!.lowercase(Locale.US).endsWith("instagram.com")) {
                    val info =
                        AnalyticsDeviceInfo.getInstanceWithCallback(
                            context!!,
                            null
                        )
                    parsed = info.appendParamsToUri(context!!, parsed)
                }
            } catch (t: Throwable) {
                t.printStackTrace()
                AnalyticsUtils.logException(t, context)
            }
            return parsed
        }

        /**
         * String wrapper around resolveUri; a null result or a parse failure returns null.
         */
        open fun resolveUrl(context: Context?, url: String?): String? {
            var uri: Uri?
            try {
                uri = resolveUri(context, Uri.parse(url))
            } catch (t: Throwable) {
                t.printStackTrace()
                AnalyticsUtils.logException(t, context)
                uri = null
            }
            return if (UtilsCommon.isEmpty(uri)) null else uri.toString()
        }

        /**
         * While a restored URL is expected, other page finishes are ignored. An accepted finish
         * marks the page loaded, runs pending scripts and the price script, clears history once
         * after a main load, and stops the refresh spinner.
         */
        override fun onPageFinished(view: WebView, url: String?) {
            super.onPageFinished(view, url)
            if (UtilsCommon.isDead(
                    this@WebTabFragment
                )
            ) return
            if (!TextUtils.isEmpty(mUrlToLoad) && !TextUtils.equals(mUrlToLoad, url)) {
                return
            }

            pageLoaded = true
            mUrlToLoad = null

            jsController?.flushScripts(null)

            if (jsPriceSetter != null) {
                // The price setter is pointed at the current WebView each time, since the WebView
                // changes when the view is recreated.
                jsPriceSetter!!.webView = this@WebTabFragment.webView
                jsPriceSetter!!.runScript()
            }

            if (mClearHistory) {
                val webView = this@WebTabFragment.webView
                if (webView != null) {
                    mClearHistory = false
                    webView.clearHistory()
                }
            }

            stopRefreshing(url)
        }

        /**
         * A finish on about:blank, which resetState and showError load, leaves the spinner alone;
         * otherwise the spinner stops only when a loader exists.
         */
        fun stopRefreshing(url: String?) {
            if (!UtilsCommon.isDead(
                    this@WebTabFragment
                ) && !"about:blank".equals(url, ignoreCase = true)
            ) {
                if (LoaderManager.getInstance(this@WebTabFragment)
                        .getLoader<Any>(getLoaderId()) != null
                ) {
                    if (swipeRefresh != null) {
                        swipeRefresh!!.setRefreshing(false)
                        swipeRefresh!!.isEnabled = false
                    }
                }
            }
        }

        /**
         * Adds a random query parameter; if parsing fails, the original URL is returned unchanged.
         */
        open fun prepareUrl(url: String?): String? {
            if (TextUtils.isEmpty(url)) return null
            try {
                val uri = appendRandomQuery(Uri.parse(url))
                return uri!!.toString()
            } catch (t: Throwable) {
                t.printStackTrace()
                AnalyticsUtils.logException(t, null)
                return url
            }
        }

        open fun appendRandomQuery(uri: Uri?): Uri? {
            var uri = uri
            if (UtilsCommon.isEmpty(uri) || !UtilsCommon.isWebUri(uri)) {
                return uri
            }

            val builder = uri!!.buildUpon()
            // 4 random characters from [0-9a-z]
            val random = Random()
            val randomString = StringBuilder(4)
            for (i in 0 until 4) {
                randomString.append("0123456789qwertyuiopasdfghjklzxcvbnm"[random.nextInt(36)])
            }
            uri = builder
                .appendQueryParameter("rnd", randomString.toString())
                .build()
            return uri
        }
    }

    inner class WebOnBackPressedListener :
        OnBackPressedListener, ValueCallback<String?>, Runnable {
        /**
         * Zero means no JavaScript back query is pending. Otherwise it holds the query's start
         * time, and getAndSet(0) lets only one of onReceiveValue and run act on a query.
         */
        val lastBackTime = AtomicLong(0)

        @SuppressLint("NewApi")
        override fun onBackPressed(systemBackKey: Boolean): Boolean {
            if (UtilsCommon.isDead(this@WebTabFragment)) return false

            // Without a WebView or a loader, the press goes back to the activity's default
            // handling.
            if (webView == null
                || LoaderManager.getInstance(this@WebTabFragment)
                    .getLoader<Any>(getLoaderId()) == null
            ) return false

            // While a query is pending, further presses are swallowed so the page is not asked
            // twice.
            if (lastBackTime.get() > 0) return true

            // A ready page is asked through its own onBackPressed() script, and a 200 ms fallback
            // thread starts alongside; if starting them throws, plain history navigation is used.
            if (isReady()) {
                try {
                    lastBackTime.set(SystemClock.elapsedRealtime())
                    webView!!.evaluateJavascript("onBackPressed()", this)
                    Thread(this, "VM-WebTabF.back").start()
                    return true
                } catch (t: Throwable) {
                    AnalyticsUtils.logException(t, this@WebTabFragment.context)
                    t.printStackTrace()
                }
            }

            // History at about:blank does not count, so the error or reset blank page is never
            // navigated out of into older pages.
            if (webView!!.canGoBack()
                && !"about:blank".equals(webView!!.url, ignoreCase = true)
            ) {
                webView!!.goBack()
                return true
            }
            return false
        }

        /**
         * The value is the script result as JSON; only "true" means the page handled back.
         * "false", "null" or an error leads to native navigation, provided the timer has not
         * already acted.
         */
        override fun onReceiveValue(v: String?) {
            if (lastBackTime.getAndSet(0) > 0 && !"true".equals(v, ignoreCase = true)) {
                navigateBack()
            }
        }

        /**
         * Sleeps until 200 ms have passed since start, looping in case it wakes early; a negative
         * sleep time throws, which is caught. If the query is still pending afterwards,
         * navigateBack is posted to the main thread.
         */
        override fun run() {
            val start = SystemClock.elapsedRealtime()
            do {
                val until = start + MIN_BACK_PRESS_TIME
                try {
                    Thread.sleep(until - SystemClock.elapsedRealtime())
                } catch (e: Throwable) {
                    e.printStackTrace()
                    AnalyticsUtils.logException(e, this@WebTabFragment.context)
                }
            } while (SystemClock.elapsedRealtime() - start < MIN_BACK_PRESS_TIME)
            if (lastBackTime.getAndSet(0) > 0) Handler(Looper.getMainLooper()).post {
                navigateBack()
            }
        }

        /**
         * Goes back in WebView history when possible; otherwise it passes the press to the
         * activity's default handler.
         */
        fun navigateBack() {
            if (UtilsCommon.isDead(this@WebTabFragment)) return

            if (webView == null ||
                LoaderManager.getInstance(this@WebTabFragment)
                    .getLoader<Any>(getLoaderId()) == null
            ) return

            val webView = webView
            if (webView!!.canGoBack()
                && !"about:blank".equals(webView.url, ignoreCase = true)
            ) {
                webView.goBack()
            } else {
                val activity = activity
                if (activity !is ToolbarActivity) return

                val baseActivity: BaseActivity = activity
                // Acts only while this fragment is the registered listener, so no other tab's back
                // handling is triggered.
                if (this@WebTabFragment !== baseActivity.getOnBackPressedListener()) return

                // The listener is removed for the call so that the activity's onBackPressed does
                // not route straight back into this fragment, and it is registered again
                // afterwards.
                baseActivity.setOnBackPressedListener(null)
                baseActivity.onBackPressed()
                baseActivity.setOnBackPressedListener(this@WebTabFragment)
            }
        }
    }

    companion object {
        @JvmField
        val TAG: String = UtilsCommon.getTag(WebTabFragment::class.java.simpleName)
        private const val SAVED_WEB_VIEW = "web_view_state"
        private const val MIN_BACK_PRESS_TIME = 200L

        /**
         * A null token falls back to the current access token, so a failed refresh can still
         * report a valid existing token; the page callback runs only while the fragment, WebView
         * and controller exist.
         */
        @JvmStatic
        fun notifyPermissionsResult(fragment: WebTabFragment, token: AccessToken?) {
            if (!TextUtils.isEmpty(fragment.mJsCallbackFunc) && !UtilsCommon.isDead(fragment) && fragment.webView != null && fragment.jsController != null) {
                val permsResult =
                    PermissionsResult.fromAccessToken(token ?: AccessToken.getCurrentAccessToken())
                val result = fragment.mJsCallbackFunc + "(" + Helper.getGson().toJson(permsResult) + ")"
                fragment.jsController!!.flushScripts(result)
            }
        }

        /**
         * Builds the uid form of the arguments, which onViewCreated turns into webTabKey
         * "web_tab_" + legacy id; a tabId below 1 is rejected.
         */
        @JvmStatic
        fun createArguments(tabId: Int, tabLegacyId: String?): Bundle {
            if (tabId < 1) throw IllegalArgumentException("tabId")
            val args = Bundle()
            args.putInt(Intent.EXTRA_UID, tabId)
            args.putString("tab_legacy_id", tabLegacyId)
            return args
        }
    }
}
