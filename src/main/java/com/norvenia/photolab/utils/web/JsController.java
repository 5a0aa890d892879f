/*
 * Queues JavaScript snippets and runs them in a weakly held web view, but only while the bound
 * lifecycle owner is resumed and the optional WebViewController reports ready. onResume sets the
 * flag and drains the queue through flushScripts. onPause only clears the flag, so scripts added
 * later accumulate. Scripts run in the order they were added and leave the queue only once
 * evaluation returns without throwing, so a failing script stays queued and is tried again on the
 * next flush.
 */
package com.norvenia.photolab.utils.web;

import android.webkit.WebView;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.norvenia.photolab.controls.webview.WebViewEx;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class JsController implements LifecycleObserver, DefaultLifecycleObserver {

    public final ArrayList<String> pendingScripts = new ArrayList<>();
    public Lifecycle lifecycle;
    public WeakReference<WebViewEx> webViewRef;
    public WebViewController webViewController;
    public boolean resumed = false;

    public JsController(LifecycleOwner owner, String tag, WebViewController webViewController, WebViewEx webView) {
        bindLifecycle(owner);
        bindWebView(webViewController, webView);
    }

    /**
     * Detaches from any earlier lifecycle before attaching, so the controller never observes two
     * owners at once; passing null only detaches. The constructor calls this before bindWebView.
     * If the owner is already resumed, addObserver replays onResume at once, and flushScripts then
     * returns early only because the queue is still empty.
     */
    public void bindLifecycle(LifecycleOwner owner) {
        if (lifecycle != null) {
            lifecycle.removeObserver(this);
        }
        if (owner != null) {
            lifecycle = owner.getLifecycle();
            lifecycle.addObserver(this);
        } else {
            lifecycle = null;
        }

    }

    public void bindWebView(WebViewController webViewController, WebViewEx webView) {
        // Held weakly so the queue does not keep a discarded view alive; once the reference is
        // cleared, flushScripts leaves every script queued.
        this.webViewRef = new WeakReference<>(webView);
        this.webViewController = webViewController;
    }

    /**
     * A null argument adds nothing and only tries to drain what is already queued; a non-null one
     * is appended first, so it runs after older pending scripts.
     */
    public void flushScripts(String jsExecute) {
        if (jsExecute == null && pendingScripts.isEmpty()) {
            return;
        }
        if (jsExecute != null) {
            pendingScripts.add(jsExecute);
        }
        // A null controller counts as ready, so only the resumed flag gates evaluation.
        if (resumed && (webViewController == null || webViewController.isReady())) {
            WebView webView = webViewRef.get();
            // Bails out without touching the queue, so the scripts wait for a later flush.
            if (webView == null || webView.getContext() == null ||
                    (webView instanceof WebViewEx && ((WebViewEx) webView).getDestroyed())) {
                return;
            }
            Iterator<String> iterator = pendingScripts.iterator();
            while (iterator.hasNext()) {
                String js = iterator.next();
                try {
                    Utils.evaluateJs(webView, js, null);
                    // Removal only after a successful call is what keeps failed scripts for a
                    // retry; later scripts in the queue are still attempted.
                    iterator.remove();
                } catch (Throwable th) {
                    AnalyticsUtils.logException(th, webView.getContext());
                    th.printStackTrace();
                }
            }
        }
    }

    // Owner became active: run the queued scripts
    @Override
    public void onResume(LifecycleOwner owner) {
        resumed = true;
        flushScripts(null);
    }

    // Owner is no longer active: queue scripts until it is again
    @Override
    public void onPause(LifecycleOwner owner) {
        resumed = false;
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        // Unregisters from the destroyed owner's lifecycle; queued scripts are kept.
        bindLifecycle(null);
    }
}
