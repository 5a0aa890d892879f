package com.norvenia.photolab.controls.webview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;

/**
 * The app's web pages: links of other schemes than http(s) (market:, mailto:, intent apps) open
 * in the app that handles them; load errors come to onHttpError (code and description, or the
 * HTTP status). With retryOnError a failed main page is loaded once more before it is reported.
 */
public abstract class BaseWebViewClient extends WebViewClient {

    public final Context context;
    public final boolean retryOnError;
    private boolean retried;
    private boolean failed;

    public BaseWebViewClient(Context context) {
        this(context, false);
    }

    public BaseWebViewClient(Context context, boolean retryOnError) {
        this.context = context;
        this.retryOnError = retryOnError;
    }

    /** Whose lifecycle the page's actions run in; null once it is gone. */
    @Nullable
    public abstract LifecycleOwner getLifecycleOwner();

    /** A load failed: code is the HTTP status or a WebViewClient.ERROR_* value. */
    public void onHttpError(String url, boolean mainFrame, @Nullable Integer code, @Nullable String description) {
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return url != null && openExternal(Uri.parse(url));
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return request != null && request.getUrl() != null && openExternal(request.getUrl());
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (!failed) retried = false;
        failed = false;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        boolean mainFrame = request.isForMainFrame();
        if (mainFrame) failed = true;
        if (mainFrame && retryOnError && !retried && view != null) {
            retried = true;
            view.reload();
            return;
        }
        onHttpError(request.getUrl().toString(), mainFrame, error.getErrorCode(), String.valueOf(error.getDescription()));
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        onHttpError(request.getUrl().toString(), request.isForMainFrame(), response.getStatusCode(), response.getReasonPhrase());
    }

    private boolean openExternal(Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null || "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)
                || "about".equalsIgnoreCase(scheme) || "data".equalsIgnoreCase(scheme)
                || "javascript".equalsIgnoreCase(scheme) || "callback".equalsIgnoreCase(scheme)) {
            return false;
        }
        try {
            Intent intent = "intent".equalsIgnoreCase(scheme)
                    ? Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
                    : new Intent(Intent.ACTION_VIEW, uri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException | java.net.URISyntaxException e) {
            onHttpError(uri.toString(), true, null, e.getMessage());
        }
        return true;
    }
}
