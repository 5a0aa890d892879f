/*
 * Rect ad that renders its content in a WebViewEx. init builds the web view, its client, a price
 * setter and a JS controller, then loadContent fetches the ad URL off the main thread and loads
 * the body into the web view with that URL as base. When the page finishes, the client marks it
 * loaded, runs the price script and flushes queued scripts. show and addToGroup put the loaded web
 * view into a container. destroyView and release tear it down, and action URIs from the page are
 * handled by the processors built in createActionProcessor.
 */
package com.norvenia.photolab.ads.rect;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;

import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.ads.webutils.AdSubscriptionActionProcessor;
import com.norvenia.photolab.ads.webutils.AdWebViewClient;
import com.norvenia.photolab.controls.webview.WebViewEx;
import com.norvenia.photolab.exceptions.HttpException;
import com.norvenia.photolab.models.ProcessingProgressState;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;
import com.norvenia.photolab.utils.network.OkHttpUtils;
import com.norvenia.photolab.utils.web.JsController;
import com.norvenia.photolab.utils.web.JsPriceSetter;
import com.norvenia.photolab.utils.web.WebActionUriParser;
import com.norvenia.photolab.utils.web.WebViewController;
import com.norvenia.photolab.utils.web.processors.GetCommonParamsProcessor;
import com.norvenia.stickers.utils.UtilsCommon;

import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class WebViewRectAd extends RectAd implements WebViewController {
    public static final String TAG = UtilsCommon.getTag(WebViewRectAd.class.getSimpleName());

    /**
     * Holds a web view only after content was loaded into it without an exception; while null,
     * isReady is false and addToGroup refuses to show.
     */
    public WebViewEx webView;
    public RectWebViewClient webViewClient;
    public JsPriceSetter priceSetter;
    public JsController jsController;
    /**
     * Set by show and onResume, cleared by onPause; isReady needs it.
     */
    public boolean attached = false;
    /**
     * Weak, so the ad does not keep the screen passed to show reachable; it feeds the client's
     * lifecycle owner and the subscription processor's activity lookup.
     */
    public WeakReference<ActivityOrFragment> activityRef;
    public final String placementName;
    public WeakReference<Callback> callbackRef;

    public WebViewRectAd(Context context, @NonNull Settings.Ads.AdSettings adSettings, String placementName, int displayNumber) {
        super(context, adSettings, placementName, displayNumber);
        this.placementName = placementName;
    }

    public interface Callback {
        void onResultReady();
    }

    /**
     * After this, the lifecycle owner lookup returns null and proceed_to_result finds no callback.
     */
    public final void clearRefs() {
        if (activityRef != null) {
            activityRef.clear();
            activityRef = null;
        }
        if(callbackRef != null){
            callbackRef.clear();
            callbackRef = null;
        }
    }

    /**
     * Drops the reference to the web view without destroying it; callers that own the view destroy
     * it themselves. Failure paths and release all go through this method.
     */
    @CallSuper
    public void reset() {
        if (webView != null) {
            webView = null;
        }
        clearRefs();
    }

    /**
     * Settings id as a decimal string, used in analytics and by the subscription processor.
     */
    public String getAdId() {
        return Integer.toString(adSettings.id);
    }

    /**
     * The fetch runs on Utils.EXECUTOR and the result is applied on the main thread in
     * onPostExecute.
     */
    public void loadContent(WebViewEx webView) {
        new LoadAsyncTask(webView).executeOnExecutor(Utils.EXECUTOR);
    }

    public class LoadAsyncTask extends AsyncTask<Void, Void, String> {
        public final WebViewEx webView;
        public HttpException error;
        public String userAgent;
        public MediaType mediaType;

        public LoadAsyncTask(WebViewEx webView) {
            this.webView = webView;
            // The user agent is read here, on the creating thread, because doInBackground must not
            // touch the WebView; the HTTP request then sends the same user agent as the web view.
            this.userAgent = webView.getSettings().getUserAgentString();
        }

        @Override
        protected String doInBackground(Void... params) {
            Response response = null;
            ResponseBody body = null;
            String responseBody = null;

            try {
                AnalyticsEvent.adRequest(context, "get", Integer.toString(adSettings.id));
                HttpUrl url = null;
                try {
                    // If parsing the URL or appending device params throws, the error is logged
                    // and url stays null, so the raw settings string is used below.
                    HttpUrl.Builder builder = HttpUrl.get(adSettings.url).newBuilder();
                    AnalyticsDeviceInfo.getInstance(context).appendParamsToHttpUrl(context, builder);
                    url = builder.build();
                } catch (Throwable e) {
                    e.printStackTrace();
                    AnalyticsUtils.logException(e, context);
                }
                Request.Builder builder = new Request.Builder();
                if (url != null) {
                    builder.url(url);
                } else {
                    // An unparsable string throws here and is handled by the outer catch like any
                    // request failure.
                    builder.url(adSettings.url);
                }
                Request request = builder
                        .addHeader("User-Agent", userAgent)
                        .build();

                Call call = OkHttpUtils.getClient(context).newCall(request);
                response = call.execute();

                // A failure to read the body is only reported, the response is still evaluated
                try {
                    body = response.body();
                    responseBody = body.string();
                    mediaType = body.contentType();
                } catch (Throwable e) {
                    e.printStackTrace();
                    AnalyticsUtils.logException(e, context);
                }

                String code = null;
                if (!TextUtils.isEmpty(responseBody)) {
                    // The first 40 characters serve as a short code for analytics and error text;
                    // a 100-character body gives characters 0 to 39.
                    code = (responseBody.length() > 40)? responseBody.substring(0, 40) : responseBody;
                }

                AnalyticsEvent.adResponse(context, response.code(), code, "get", placementName, Integer.toString(adSettings.id),
                        AnalyticsEvent.getContentLength(responseBody));

                if (!response.isSuccessful()) {
                    // The error text is the body prefix when there is one, otherwise the HTTP
                    // reason phrase.
                    throw new HttpException(response.code(), TextUtils.isEmpty(code) ? response.message() : code);
                }
            } catch (Throwable e) {
                // Any failure resets the ad; errors other than HttpException are wrapped with a
                // null code.
                reset();
                AnalyticsUtils.logException(e, context);
                e.printStackTrace();
                if (e instanceof HttpException) {
                    error = (HttpException) e;
                } else {
                    error = new HttpException(null, e.getMessage());
                }
            } finally {
                UtilsCommon.closeSilently(body);
                UtilsCommon.closeSilently(response);
            }

            // Returned even when an error was recorded; onPostExecute checks the error first.
            return responseBody;
        }

        @Override
        protected void onPostExecute(String responseBody) {
            if (isCancelled()) {
                // A cancelled task neither reports nor destroys the web view.
                return;
            }

            // An error wins over any body. An empty body with no error loads nothing and reports
            // a failure.
            if (error != null) {
                onFailed(error.code, error.description);
                webView.destroySafely();
            }
            else if (!TextUtils.isEmpty(responseBody)) {
                try {
                    // A Content-Type without a charset parameter yields UTF-8; a missing media
                    // type gives null here and "utf-8" below. For "text/html; charset=ISO-8859-1",
                    // ISO-8859-1 is passed as the encoding.
                    Charset charset = mediaType != null? mediaType.charset(StandardCharsets.UTF_8) : null;
                    // Using the ad URL as base lets relative links in the body resolve against it;
                    // "text/html" is the fallback handed to getMimeType.
                    webView.loadDataWithBaseURL(adSettings.url, responseBody,
                            OkHttpUtils.getMimeType(mediaType, "text/html"),
                            charset != null? charset.toString() : "utf-8",
                            null);
                    WebViewRectAd.this.webView = webView;
                } catch (Throwable e) {
                    reset();
                    AnalyticsUtils.logException(e, context);
                    e.printStackTrace();
                    onFailed(null, e.getMessage());
                    // This web view was never stored on the ad, so the task destroys it itself.
                    webView.destroySafely();
                }
            } else {
                onFailed(null, "Empty response");
                webView.destroySafely();
            }
        }
    }

    /**
     * Returns false when nothing loaded is available or the script call throws.
     */
    public boolean sendProcessingStatus(@NonNull ProcessingProgressState state, String jobUUID) {
        if (webView == null || !isLoaded()) {
            return false;
        }

        try {
            // The state is sent 1-based: for a state with ordinal 2 and job "abc", the script is
            // processing_status_changed(3,"abc");. Locale.US keeps the digits ASCII.
            String js = String.format(Locale.US, "processing_status_changed(%d,\"%s\");", (state.ordinal() + 1), jobUUID);
            Utils.evaluateJs(webView, js, null);
        } catch (Throwable t) {
            AnalyticsUtils.logException(t, context);
            t.printStackTrace();
            return false;
        }

        return true;
    }

    public boolean show(@NonNull ActivityOrFragment frag, ViewGroup v, Callback callback) {
        // addToGroup clears the refs first, so a failed show leaves both refs null.
        if (addToGroup(frag, v)) {
            activityRef = new WeakReference<>(frag);
            callbackRef = new WeakReference<>(callback);
            attached = true;

            if (jsController != null) {
                // Binding to the screen's lifecycle ties the controller's script runs to that
                // screen.
                jsController.bindLifecycle(frag);
            }
            return true;
        }

        return false;
    }

    @Override
    public void destroyView(ViewGroup v) {
        try {
            // Acts only when this container holds the web view; a call with another container does
            // nothing.
            if (webView != null && webView.getParent() == v && Utils.canUseWebView(webView)) {
                clearRefs();
                setActive(false);
                if (jsController != null) {
                    jsController.pendingScripts.clear();
                    jsController.bindLifecycle(null);
                }

                WebViewEx wv = webView;
                // The field is nulled before destroying, so later calls see no web view even if
                // destroySafely throws.
                webView = null;

                if (wv != null) {
                    wv.destroySafely();
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            AnalyticsUtils.logException(t, context);
        }
    }

    @Override
    @Deprecated
    public boolean addToGroup(@NonNull ActivityOrFragment frag, ViewGroup v) {
        clearRefs();
        // Only a loaded web view can be added; isLoaded is state the base class sets through
        // onLoaded.
        if (webView == null || !isLoaded()) {
            return false;
        }
        try {
            if (Utils.canUseWebView(webView)) {
                // When the web view cannot be used, it is still added but stays inactive.
                setActive(true);
            }
            v.addView(webView);
        } catch (Throwable t) {
            t.printStackTrace();
            AnalyticsUtils.logException(t, context);
            return false;
        }

        // onShown and the shown event are reached only after addView succeeded.
        onShown(frag);
        AnalyticsEvent.adShown(context, Integer.toString(adSettings.id), placementName, adType, null);
        return true;
    }

    @Override
    public void onResume(ViewGroup v) {
        // attached changes even when the web view sits in another container; only the view's own
        // container resumes or pauses it.
        attached = true;
        if (webView != null && webView.getParent() == v) {
            webView.resumeSafely();
        }
    }

    @Override
    public void onPause(ViewGroup v) {
        attached = false;
        if (webView != null && webView.getParent() == v) {
            webView.pauseSafely();
        }
    }

    @Override
    public void release() {
        if (priceSetter != null)
            new MutableLiveData<String>().removeObserver(priceSetter);

        // Pending scripts are dropped and the lifecycle is unbound so that nothing runs after
        // release.
        if (jsController != null) {
            jsController.pendingScripts.clear();
            jsController.bindLifecycle(null);
        }

        if (Utils.canUseWebView(webView)) {
            setActive(false);
        }

        // Only a web view without a parent is destroyed here; one still in a container is left to
        // destroyView.
        if (webView != null && webView.getParent() == null) {
            WebViewEx wv = webView;
            webView = null;
            wv.destroySafely();
        }

        // reset runs last, which clears the refs; in subclasses the overridden reset runs here.
        reset();
    }

    /**
     * The WebViewController callbacks from here on do nothing in this class; page errors reach the
     * ad through RectWebViewClient.onError instead.
     */
    @Override
    public void onJsAction(String jsUri) {
        // empty
    }

    @Override
    public void onCloseRequest() {
        // empty
    }

    @Override
    public void onContentShown() {
        // empty
    }

    @Override
    public void onPageError(Integer errorCode, String errorMessage) {
        // empty
    }

    @Override
    public boolean isReady() {
        // For example, a loaded page in a paused ad gives false, because onPause cleared attached.
        return attached && (webView != null) && (webViewClient != null) && (webViewClient.pageLoaded);
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void init() {
        // Any exception in setup reports failure and skips super.init; loadContent is
        // asynchronous, so super.init runs before content arrives.
        try {
            WebViewEx wv = new WebViewEx(context);
            webViewClient = new RectWebViewClient(context, TAG);
            wv.setWebViewClient(webViewClient);
            Utils.setupWebSettings(wv.getSettings());

            priceSetter = new JsPriceSetter(TAG);

            jsController = new JsController(null, TAG, this, wv);

            loadContent(wv);
        } catch (Throwable e) {
            reset();
            AnalyticsUtils.logException(e, context);
            e.printStackTrace();
            onFailed(null, e.getMessage());
            return;
        }

        super.init();
    }

    public class RectWebViewClient extends AdWebViewClient {
        /**
         * Set on the first finished page and never cleared by this class.
         */
        public boolean pageLoaded = false;

        public RectWebViewClient(Context context, String tag) {
            super(context, tag);
        }

        @Nullable
        @Override
        public LifecycleOwner getLifecycleOwner() {
            // The screen passed to show, or null once the refs are cleared or it was collected.
            return activityRef == null ? null : activityRef.get();
        }

        @Override
        public void onError(Integer errorCode, String errorMessage) {
            WebViewRectAd.this.onFailed(errorCode, errorMessage);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // onLoaded runs before pageLoaded is set, so isReady stays false during that call.
            WebViewRectAd.this.onLoaded();
            pageLoaded = true;
            if (priceSetter != null) {
                // The price script targets the ad's current webView field, which is the view
                // stored after a successful load.
                priceSetter.webView = webView;
                priceSetter.runScript();
            }
            if(jsController != null){
                // Scripts queued before the page finished run now.
                jsController.flushScripts(null);
            }
        }

        @Override
        public WebActionUriParser.ActionProcessor createActionProcessor() {

            return new WebActionUriParser.MultiActionProcessor(

                    new WebActionUriParser.OpenUrlEventProcessor(context, this),

                    new AdSubscriptionActionProcessor(WebViewRectAd.this.getAdId(), WebViewRectAd.this.placementName,
                            WebViewRectAd.this.adType) {
                        @Override
                        public BaseActivity resolveActivity() {
                            // The activity of the screen passed to show, but only when it is a
                            // BaseActivity.
                            if(activityRef == null) return null;
                            ActivityOrFragment frag = activityRef.get();
                            if(frag == null) return null;

                            Activity activity = frag.getActivity();
                            return activity instanceof BaseActivity? (BaseActivity) activity : null;
                        }
                    },

                    new WebActionUriParser.NativeAnalyticsEventProcessor(context, placementName),
                    new WebActionUriParser.ActionProcessor() {
                        @Override
                        public boolean process(String scheme, Uri uri) {
                            // The analytics event is logged whenever the scheme matches, but the
                            // action counts as handled only when a live callback received it.
                            if ("proceed_to_result".equals(scheme)) {
                                AnalyticsEvent.webActionEvent(context, "proceed_to_result", WebViewRectAd.this.placementName, null, null, null);
                                if(callbackRef != null){
                                    Callback callback = callbackRef.get();
                                    if(callback != null){
                                        callback.onResultReady();
                                        return true;
                                    }
                                }
                            }
                            return false;
                        }
                    },

                    new GetCommonParamsProcessor(context, this, jsController)
            );
        }
    }
}
