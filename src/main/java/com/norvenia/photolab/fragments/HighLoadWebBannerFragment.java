/*
 * Shows one web banner for a placement and reports to a host Callback when there is nothing to
 * show. onCreateView checks the Banner argument and builds a WebViewEx with a BannerWebViewClient.
 * onStart then starts a PlacementLoader, and onPlacementLoaded loads the URL it returns into the
 * WebView. When that exact page finishes, the client runs the before_shown script and logs a shown
 * event. A missing argument, a disallowed banner, a setup error or an empty result calls
 * abandonBanner. URLs recognised as web-action callbacks are parsed instead of loaded. onStop
 * blanks and pauses the page, and onDestroy tears it down and may start a cleanup thread.
 */
package com.norvenia.photolab.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Space;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.norvenia.photolab.controls.webview.BaseWebViewClient;
import com.norvenia.photolab.controls.webview.WebViewEx;
import com.norvenia.photolab.exceptions.HttpException;
import com.norvenia.photolab.loaders.PlacementLoader;
import com.norvenia.photolab.loaders.PlacementLoader.PlacementResult;
import com.norvenia.photolab.models.Banner;
import com.norvenia.photolab.models.config.ShowOnLaunchReason;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.web.WebActionUriParser;
import com.norvenia.stickers.utils.UtilsCommon;

import java.lang.ref.WeakReference;
import java.util.Locale;

import unnamed.BannerCleanupTask;
import unnamed.StringHelper;

public class HighLoadWebBannerFragment extends ToolbarFragment
        implements LoaderManager.LoaderCallbacks<PlacementResult> {

    public static final String TAG = UtilsCommon.getTag(HighLoadWebBannerFragment.class.getSimpleName());

    /**
     * Set by the host; while it is null, abandonBanner and the retry action do nothing.
     */
    @Nullable
    public Callback callback;

    /**
     * Created in onCreateView only if not already set, so a client assigned beforehand is reused
     * for the new WebView.
     */
    @Nullable
    public BannerWebViewClient webViewClient = null;

    public Banner banner;
    public ShowOnLaunchReason showOnLaunchReason;
    /**
     * Stored only when its url is handed to the WebView; onPageFinished compares finished URLs
     * against it, and onDestroy uses its bannerId to decide on cleanup.
     */
    public PlacementResult placementResult;
    public WebViewEx webView;
    public String beforeShownScript;

    @SuppressLint("SetJavaScriptEnabled")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final Context context = getContext();

        final Bundle args = getArguments();
        // Each early exit signals abandonment but still returns a Space, so the fragment has a
        // view; webView stays null, which keeps onStart from starting the loader.
        if (args == null) {
            abandonBanner();
            return new Space(context);
        }

        banner = args.getParcelable(Banner.EXTRA);

        // A banner not allowed in the pro app is abandoned the same way as a missing one.
        if (banner == null || !Banner.checkAllowShowInProApp(banner)) {
            abandonBanner();
            return new Space(context);
        }

        showOnLaunchReason = args.getParcelable("show_on_launch");
        // The placement goes in as a string: "highload" gives before_shown("highload");.
        beforeShownScript = String.format(Locale.US, "before_shown(\"%s\");", banner.getPlacement());

        try {
            webView = new WebViewEx(context);
            if (webViewClient == null) {
                webViewClient = new BannerWebViewClient(this);
            }
            webView.setWebViewClient(webViewClient);

            Utils.setupWebSettings(webView.getSettings());
        } catch (Throwable th) {
            AnalyticsUtils.logException(th, context);
            th.printStackTrace();
            abandonBanner();
            return new Space(context);
        }

        return webView;
    }

    @Override
    public void onDestroy() {
        // Cleanup runs on its own thread only when a placement with a non-empty bannerId was
        // received; the application context is taken now, while the fragment is still attached.
        if (banner != null && placementResult != null
                && !TextUtils.isEmpty(placementResult.bannerId)) {
            Context appContext = getContext().getApplicationContext();
            new Thread(new BannerCleanupTask(this, appContext), "VM-HighLoadWebB").start();
        }

        // The field is cleared before destroying, so callbacks that arrive later see null and
        // leave the WebView alone.
        WebViewEx webViewLocal = webView;
        webView = null;
        if (webViewLocal != null) {
            webViewLocal.destroySafely();
        }
        super.onDestroy();
    }

    @NonNull
    @Override
    public Loader<PlacementResult> onCreateLoader(int id, @Nullable Bundle args) {
        // The loader is built from the banner read in onCreateView, so it may only start after
        // that succeeded, which onStart ensures by checking webView.
        return new PlacementLoader(getContext(), banner);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<PlacementResult> loader, @Nullable PlacementResult data) {
        onPlacementLoaded(data);
    }

    public void onPlacementLoaded(@Nullable PlacementResult result) {
        final Fragment fragment = HighLoadWebBannerFragment.this;
        // Results that arrive after the fragment is dead are dropped without abandoning.
        if (UtilsCommon.isDead(fragment)) {
            return;
        }

        // A null result, or one with an empty url, counts as no banner and is abandoned.
        if (webView != null && banner != null && result != null && !TextUtils.isEmpty(result.url)) {
            try {
                placementResult = result;
                webView.loadUrl(result.url);
            } catch (Throwable th) {
                th.printStackTrace();
                AnalyticsUtils.logException(th, getContext());
                abandonBanner();
            }
        } else {
            abandonBanner();
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<PlacementResult> loader) {
    }

    @Override
    public void onStart() {
        super.onStart();
        // Because the id is fixed, a repeated onStart reattaches to the existing loader instead of
        // making a new one; if that loader already holds a result, LoaderManager delivers it
        // again, which reloads the page that onStop replaced with about:blank.
        if (webView != null) {
            webView.resumeSafely();
            // Loads the placement url for the banner
            LoaderManager.getInstance(this).initLoader(1546734632, null, this);
        }
    }

    @Override
    public void onStop() {
        if (webView != null) {
            // Blanking the page stops its content before pausing; the page comes back only through
            // the loader result delivered again after onStart.
            webView.loadUrl("about:blank");
            webView.pauseSafely();
        }

        super.onStop();
    }

    /**
     * Only notifies the host; the fragment itself keeps whatever view it already has.
     */
    public final void abandonBanner() {
        Callback callbackLocal = callback;

        if (callbackLocal != null) {
            callbackLocal.abandonWebBanner();
        }
    }

    public class BannerWebViewClient extends BaseWebViewClient implements WebActionUriParser.ActionCallBack {
        @NonNull
        public final WebActionUriParser.ActionProcessor actionProcessor
                = new WebActionUriParser.MultiActionProcessor(
                new WebActionUriParser.OpenUrlEventProcessor(HighLoadWebBannerFragment.this.getContext(), this),
                new WebActionUriParser.ActionProcessor() {
                    @Override
                    public boolean process(String name, Uri uri) {
                        // Handles only the action named retry, and only while a callback is set;
                        // for every other action this processor returns false.
                        if (HighLoadWebBannerFragment.this.callback != null
                                && "retry".equals(name)) {
                            HighLoadWebBannerFragment.this.callback.retryWeb();
                            return true;
                        }
                        return false;
                    }
                });
        @NonNull
        public final WeakReference<Fragment> fragmentRef;

        public BannerWebViewClient(Fragment fragOwner) {
            super(fragOwner.requireContext());
            fragmentRef = new WeakReference<>(fragOwner);
        }

        @Override
        public LifecycleOwner getLifecycleOwner() {
            return fragmentRef.get();
        }

        @Override
        public void onHttpError(String url, boolean isFrom404, @Nullable Integer statusCode, String msg) {
            // The exception carries the status code and a message built from msg and the failing
            // url; it is only logged, and the banner is not abandoned.
            Throwable th = new HttpException(statusCode, StringHelper.concatThreeStrings(msg, ", url: ", url), msg);
            th.printStackTrace();
            AnalyticsUtils.logException(th, HighLoadWebBannerFragment.this.getContext());
        }

        @Override
        public void onFailure(Uri url, String url2, String msg, Throwable th) {
            // Failures without a throwable are not logged anywhere.
            msg += ", uri: " + url;
            if (th != null) {
                Log.e(HighLoadWebBannerFragment.TAG, msg, th);
                AnalyticsUtils.logMessage(msg);
                AnalyticsUtils.logException(th, HighLoadWebBannerFragment.this.getContext());
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            Log.w(HighLoadWebBannerFragment.TAG, "onPageFinished: " + url);
            if (view == null) {
                return;
            }

            // Only the placement page itself counts; about:blank and any other finished URL are
            // ignored here.
            if (url != null && placementResult != null && url.equals(placementResult.url)) {

                if (webView != null) {
                    // Clearing history drops earlier entries such as about:blank, so back
                    // navigation stays on the banner.
                    webView.clearHistory();
                }

                // A script failure is logged but does not stop the shown event below.
                try {
                    Log.w(HighLoadWebBannerFragment.TAG, "Execute JS: " + beforeShownScript);
                    Utils.evaluateJs(view, beforeShownScript, null);
                } catch (Throwable th) {
                    AnalyticsUtils.logException(th, HighLoadWebBannerFragment.this.getContext());
                    th.printStackTrace();
                }

                // banner is non-null here, because the client is attached only after the banner
                // check in onCreateView passed.
                AnalyticsEvent.webBannerShown(view.getContext(), placementResult == null ? null : placementResult.bannerId,
                        banner.getPlacement(), null, showOnLaunchReason);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Action callback URLs are consumed and never loaded; all other URLs go to the base
            // client.
            if (WebActionUriParser.isCallbackString(url)) {
                WebActionUriParser.processString(url, actionProcessor);
                return true;
            }

            return super.shouldOverrideUrlLoading(view, url);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // A null request or an empty uri returns false, so the WebView loads the URL itself.
            if (request != null) {
                Uri uri = request.getUrl();
                if (!UtilsCommon.isEmpty(uri)) {
                    if (WebActionUriParser.isCallbackUri(uri)) {
                        WebActionUriParser.processUri(uri, actionProcessor);
                        return true;
                    } else {
                        return super.shouldOverrideUrlLoading(view, request);
                    }
                }
            }
            return false;
        }

    }

    /**
     * The host implements this: abandonWebBanner when there is nothing to show, retryWeb when the
     * page sends a retry action.
     */
    public interface Callback {
        void abandonWebBanner();

        void retryWeb();
    }
}
