/*
 * Shows a placement's web banner and routes the page's callback URLs to native handlers. An intent
 * from createIntentWithParams or startOnLaunch carries the Banner and options. onCreate validates
 * them and builds the WebView and its BannerWebViewClient, then onStart starts PlacementLoader,
 * whose result reaches onPlacementLoaded to load the HTML or URL. onPageFinished marks the page
 * ready and sends the shown event, while shouldOverrideUrlLoading sends callback links to the
 * chained action processors. onStop blanks the page and onStart loads it again, and the static
 * flags are shared across instances.
 */
package com.norvenia.photolab.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.informe.halloween.R;
import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.photolab.activities.portrait.WebBannerActivityPortrait;
import com.norvenia.photolab.controls.webview.BaseWebViewClient;
import com.norvenia.photolab.controls.webview.WebViewEx;
import com.norvenia.photolab.exceptions.HttpException;
import com.norvenia.photolab.loaders.PlacementLoader;
import com.norvenia.photolab.models.Banner;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.models.config.ShowOnLaunchReason;
import com.norvenia.photolab.models.neuroport.NeuroPortraitHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.photolab.utils.web.JsController;
import com.norvenia.photolab.utils.web.JsPriceSetter;
import com.norvenia.photolab.utils.web.WebActionUriParser;
import com.norvenia.photolab.utils.web.WebViewController;
import com.norvenia.photolab.utils.web.processors.GetCommonParamsProcessor;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;

import unnamed.CleanupTask;
import unnamed.CloseClickListener;
import unnamed.RetryClickListener;

public class WebBannerActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<PlacementLoader.PlacementResult> {

    public static final String TAG = UtilsCommon.getTag(WebBannerActivity.class.getSimpleName());
    /**
     * Set when a tutorial banner is freshly created; this class only ever sets it to true.
     */
    public static boolean tutorialShown = false;
    /**
     * True while an on_launch banner is up: onCreate sets it, finish clears it, and
     * CloseActionProcessor sets it again after finishing.
     */
    public static boolean onLaunchShown = false;

    /**
     * Built in onCreate and kept if one already exists.
     */
    public BannerWebViewClient webClient = null;

    public Banner banner;
    public HashMap<String, String> queryParams;
    public boolean showDueToUserAction;
    public ShowOnLaunchReason showOnLaunchReason;
    public View errorContainer;
    public boolean tutorialBanner;
    public WebViewEx webView;
    public PlacementLoader.PlacementResult placementResult;
    /**
     * Read by finish to report the tutorial result; NeuroPortraitActionWrapper sets it before
     * opening the chooser.
     */
    public boolean resultOk;
    public JsPriceSetter priceSetter;

    /**
     * Banner id of the loaded placement, or null until onPlacementLoaded accepts a result; the
     * action processors use it for analytics.
     */
    public static String getPlacementData(WebBannerActivity activity) {
        return activity.placementResult == null ? null : activity.placementResult.bannerId;
    }

    public static Intent createIntentWithParams(Context context, Banner banner,
                                                HashMap<String, String> placementParams,
                                                boolean showDueToUserAction) {
        // Always targets the portrait subclass, and the extras keys must match those read in
        // onCreate.
        Intent intent = new Intent(context, WebBannerActivityPortrait.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable(Banner.EXTRA, banner);
        bundle.putSerializable("query_params", placementParams);
        bundle.putBoolean("show_due_to_user_action", showDueToUserAction);
        intent.putExtras(bundle);
        return intent;
    }

    public static Intent createIntent(Context context, Banner banner,
                                      boolean showDueToUserAction) {
        // No query parameters are passed, so getSerializableExtra in onCreate yields null.
        return createIntentWithParams(context, banner, null, showDueToUserAction);
    }

    public static void startOnLaunch(Activity activity, int requestCode, ShowOnLaunchReason reason) {
        Intent intent = createIntent(activity, new Banner("on_launch", activity), false);
        // The cast picks the Parcelable overload; onCreate reads the value back into
        // showOnLaunchReason.
        intent.putExtra("show_on_launch", (Parcelable) reason);
        activity.startActivityForResult(intent, requestCode);
        // Marked as shown as soon as it starts; onPause and onDestroy mark it again.
        Settings.setOnLaunchWebProBannerShowed(activity);
    }

    @Override
    public void finish() {
        if (banner != null && tutorialBanner) {
            // Reported as 1 when the chooser was opened through NeuroPortraitActionWrapper,
            // otherwise as 0.
            int result = resultOk ? 1 : 0;
            VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(this);
            EventParams params = EventParams.newBuilder().build();
            params.params.put("result", Integer.toString(result));
            manager.sendEvent("neuro_portraits_tutorial_closed", params);
        }

        if (banner != null && "on_launch".equals(banner.getPlacement())) {
            onLaunchShown = false;
        }

        super.finish();
    }

    public final void openChooserOrFinish() {
        // The launched flag keeps the chooser from opening twice if this runs again after an
        // earlier launch.
        if (banner != null && tutorialBanner && !isPhotoChooserLaunched()) {
            markPhotoChooserLaunched();
            NeuroPortraitHelper.builtPhotoChooserIntent(this, false);
        }
        finish();
    }

    public void initLoader() {
        // initLoader reuses an existing loader with this id, so after onStop and onStart a result
        // that was already loaded is delivered again through onLoadFinished.
        LoaderManager.getInstance(this).initLoader(1513137171, null, this);
    }

    @Override
    public void onLoadFinished(Loader<PlacementLoader.PlacementResult> loader, PlacementLoader.PlacementResult result) {
        onPlacementLoaded(result);
    }

    public void onPlacementLoaded(PlacementLoader.PlacementResult placementResult) {
        // Results that arrive after the activity is gone are dropped.
        if (UtilsCommon.isDead(this)) return;

        // The page is shown only when there is a live WebView, a banner and a non-empty URL;
        // anything else takes the error path below.
        if (webView != null && banner != null && placementResult != null
                && !TextUtils.isEmpty(placementResult.url)) {
            try {
                // Stored only on this success path, so getPlacementData and onPageFinished see a
                // result only once its URL is known.
                this.placementResult = placementResult;
                if (!TextUtils.isEmpty(placementResult.body)) {
                    // A prefetched body is shown with the placement URL as its base, so relative
                    // links resolve against it.
                    webView.loadDataWithBaseURL(placementResult.url, placementResult.body,
                            placementResult.mimeType, placementResult.charset, null);
                } else if (!placementResult.url.equals(webView.getUrl())) {
                    webView.loadUrl(placementResult.url);
                }
            } catch (Throwable e) {
                e.printStackTrace();
                AnalyticsUtils.logException(e, this);
                // A load failure closes the banner, opening the tutorial chooser first where that
                // applies.
                openChooserOrFinish();
            }

            return;
        }

        if (placementResult != null) {
            Log.e(TAG, "Placement banner loading error: " + placementResult.error);
        }

        // A banner the user asked for shows a retry screen; one opened automatically just closes.
        if (showDueToUserAction) {
            // The stub is inflated once, and the container is cached for later errors.
            if (errorContainer == null) {
                ViewStub errorStub = findViewById(R.id.error_container_stub);
                if (errorStub == null) {
                    return;
                }
                errorStub.inflate();

                errorContainer = findViewById(R.id.error_container);
                if (errorContainer == null) return;

                errorContainer.findViewById(R.id.web_error_retry).setOnClickListener(new RetryClickListener(this));
                errorContainer.findViewById(R.id.web_error_close).setOnClickListener(new CloseClickListener(this));
            }

            errorContainer.setVisibility(View.VISIBLE);
        } else {
            openChooserOrFinish();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle args;
        // Each condition also assigns, so args and banner are set once the check passes. A missing
        // intent, extras or banner, or a banner not allowed in the pro app, closes the activity at
        // once.
        if (intent == null || (args = intent.getExtras()) == null
                || (banner = args.getParcelable(Banner.EXTRA)) == null
                || !Banner.checkAllowShowInProApp(banner)) {
            openChooserOrFinish();
            return;
        }
        queryParams = (HashMap<String, String>) intent.getSerializableExtra("query_params");
        showDueToUserAction = intent.getBooleanExtra("show_due_to_user_action", false);
        if ("on_launch".equals(banner.getPlacement())) {
            onLaunchShown = true;
        }
        // Only the ai-drawing__guide placement counts as the tutorial.
        tutorialBanner = "ai-drawing__guide".equals(banner.getPlacement());
        // Skipped on recreation from saved state, so the shown event is sent once per fresh start.
        if (savedInstanceState == null && tutorialBanner) {
            tutorialShown = true;
            AnalyticsWrapper.getAnalyticManager(this).sendEvent("neuro_portraits_tutorial_shown",
                    EventParams.newBuilder().build(), false);
        }

        // Null unless the activity was started through startOnLaunch.
        showOnLaunchReason = args.getParcelable("show_on_launch");

        try {
            setContentView(R.layout.activity_web_banner);
            webView = findViewById(R.id.web_view);
            // The client reads banner and placementResult in its constructor, so it must be built
            // after banner is set; placementResult is still null at this point.
            if (webClient == null) webClient = new BannerWebViewClient(this, webView);
            // The before_shown call names the placement and is formatted with Locale.US.
            webClient.jsController.flushScripts(
                    String.format(Locale.US, "before_shown(\"%s\");", banner.getPlacement()));
            webView.setWebViewClient(webClient);
            Utils.setupWebSettings(webView.getSettings());
        } catch (Throwable e) {
            AnalyticsUtils.logException(e, this);
            e.printStackTrace();
            openChooserOrFinish();
            return;
        }

        onBackPressedListener = new OnBackPressedListener() {
            @Override
            public boolean onBackPressed(boolean doubleBackToExitPressedOnce) {
                if (UtilsCommon.isDead(WebBannerActivity.this)) {
                    return false;
                }
                // Returning true swallows the press for placements the settings say to ignore;
                // otherwise the closure is logged and false is returned.
                if (Settings.isIgnoreBackWebBanner(WebBannerActivity.this, banner.getPlacement())) {
                    return true;
                }
                AnalyticsEvent.webBannerClosed(WebBannerActivity.this,
                        placementResult == null ? null : placementResult.bannerId,
                        banner.getPlacement());
                return false;
            }
        };

        priceSetter = new JsPriceSetter(this, TAG);
    }

    @Override
    public Loader<PlacementLoader.PlacementResult> onCreateLoader(int id, Bundle args) {
        // Needs banner and queryParams from onCreate, which is why initLoader runs only from
        // onStart.
        return new PlacementLoader(this, banner, queryParams);
    }

    @Override
    public void onLoaderReset(final Loader<PlacementLoader.PlacementResult> loader) {
    }

    @Override
    public void onDestroy() {
        if (banner != null) {
            if ("on_launch".equals(banner.getPlacement())) {
                Settings.setOnLaunchWebProBannerShowed(this);
            }
            // Cleanup runs on its own thread, and only once a banner id was loaded.
            if(placementResult != null && !TextUtils.isEmpty(placementResult.bannerId)){
                new Thread(new CleanupTask(this, getApplicationContext()), "VM-WebBannerAct").start();
            }
        }

        WebViewEx webView = this.webView;
        // Cleared before destroying so that client callbacks checking webView see null.
        this.webView = null;
        if (webView != null) {
            webView.destroySafely();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (banner != null && "on_launch".equals(banner.getPlacement())) {
            Settings.setOnLaunchWebProBannerShowed(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // A null webView means setup in onCreate failed.
        if (webView != null) {
            webView.onResume();
            initLoader();
        }
    }

    @Override
    public void onStop() {
        if (webView != null) {
            // Blanking the page stops its content while hidden; onStart then reloads it through
            // the loader.
            webView.loadUrl("about:blank");
            webView.pauseSafely();
        }
        super.onStop();
    }

    /**
     * Bridges the WebView to the activity: it tracks whether the placement page has finished
     * loading and hands callback URLs to the processor chain.
     */
    public class BannerWebViewClient extends BaseWebViewClient implements WebActionUriParser.ActionCallBack, WebViewController {
        public final WeakReference<FragmentActivity> activityRef;
        public final WebActionUriParser.ActionProcessor actionProcessor;
        /**
         * True only after the placement URL itself has finished loading; cleared on each
         * navigation this client lets through.
         */
        public boolean pageLoaded;
        public final JsController jsController;
        // Enclosing activity, used by the action processors
        public final WebBannerActivity activity = WebBannerActivity.this;

        public BannerWebViewClient(FragmentActivity activity, WebViewEx webView) {
            super(activity);
            activityRef = new WeakReference<>(activity);
            jsController = new JsController(activity, TAG, this, webView);
            // The processors are given to the multi processor in this order; purchase, close and
            // neuro-portrait act on the activity through this client.
            actionProcessor = new WebActionUriParser.MultiActionProcessor(
                    new WebActionUriParser.OpenUrlEventProcessor(activity, this),
                    new PurchaseActionProcessorWrapper(this, placementResult == null ? null : placementResult.bannerId, banner.getPlacement()),
                    new CloseActionProcessor(this),
                    new WebActionUriParser.NativeAnalyticsEventProcessor(activity, banner.getPlacement()),
                    new NeuroPortraitActionWrapper(this, activity, banner.getPlacement()),
                    new GetCommonParamsProcessor(activity, this, jsController));
        }

        @Override
        public void onFailure(Uri uri, String failingUrl, String description, Throwable error) {
            // Logged only when an exception is given.
            String message = description + ", uri: " + uri;
            if (error != null) {
                Log.e(TAG, message, error);
                AnalyticsUtils.logMessage(message);
                AnalyticsUtils.logException(error, WebBannerActivity.this);
            }
        }

        @Override
        public void onHttpError(String url, boolean isMainFrameRequest, Integer statusCode, String responseData) {
            String message = responseData + ", url: " + url;
            // Wrapped in HttpException only for logging; the page is left as it is.
            IOException exception = new HttpException(statusCode, message, responseData);
            exception.printStackTrace();
            AnalyticsUtils.logException(exception, WebBannerActivity.this);
        }

        @Override
        public LifecycleOwner getLifecycleOwner() {
            return activityRef.get();
        }

        @Override
        public boolean isReady() {
            // Scripts should run only with a live WebView and a finished placement page.
            return webView != null && pageLoaded;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            Log.w(TAG, "onPageFinished: " + url);

            if (view == null) return;

            // Only the placement URL counts, so about:blank or pages opened by links do not mark
            // the banner ready or send the shown event.
            if (url != null && placementResult != null && url.equals(placementResult.url)) {
                pageLoaded = true;

                if (webView != null) {
                    // Drops earlier entries, such as about:blank, from the WebView history.
                    webView.clearHistory();
                }

                // Now that isReady holds, the controller's scripts are flushed into the page.
                jsController.flushScripts(null);

                if (priceSetter != null) {
                    // The setter is handed the current WebView each time before it runs.
                    priceSetter.webView = webView;
                    priceSetter.runScript();
                }

                AnalyticsEvent.webBannerShown(view.getContext(),
                        WebBannerActivity.getPlacementData(WebBannerActivity.this),
                        banner.getPlacement(),
                        null,
                        showOnLaunchReason);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Callback links are handled natively and never navigated to.
            if (WebActionUriParser.isCallbackString(url)) {
                WebActionUriParser.processString(url, actionProcessor);
                return true;
            }
            if (super.shouldOverrideUrlLoading(view, url)) return true;
            // A real navigation replaces the page, so isReady stays false until the placement URL
            // finishes loading again.
            pageLoaded = false;
            return false;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (request != null) {
                final Uri uri = request.getUrl();
                // A null request or an empty URI falls through to false without clearing
                // pageLoaded.
                if (!UtilsCommon.isEmpty(uri)) {
                    if (WebActionUriParser.isCallbackUri(uri)) {
                        WebActionUriParser.processUri(uri, actionProcessor);
                        return true;
                    }
                    if (super.shouldOverrideUrlLoading(view, request)) {
                        return true;
                    }
                    pageLoaded = false;
                }
            }
            return false;
        }
    }
}
