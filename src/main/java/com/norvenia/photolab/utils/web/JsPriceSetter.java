/*
 * Listens for price strings and, on each one, builds a set_price call and evaluates it in the
 * assigned web view. The last built call is kept in script, so runScript can be called again
 * later, for example after webView is set. Each constructor registers the setter on a new
 * LiveData, either lifecycle-bound or forever.
 */
package com.norvenia.photolab.utils.web;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;

import java.util.Locale;

public class JsPriceSetter implements Observer<String> {

    public final String tag;
    public WebView webView;
    public String script;

    public JsPriceSetter(LifecycleOwner parent, String tag) {
        this.tag = tag;
        new MutableLiveData<String>().observe(parent, this);
    }

    public JsPriceSetter(String tag) {
        this.tag = tag;
        new MutableLiveData<String>().observeForever(this);
    }

    public final void runScript() {
        // Does nothing until a web view has been assigned and at least one price has arrived.
        if (webView != null && !TextUtils.isEmpty(script)) {
            try {
                Log.i(tag, "Execute JS: " + script);
                Utils.evaluateJs(webView, script, null);
            } catch (Throwable th) {
                AnalyticsUtils.logException(th, webView.getContext());
                th.printStackTrace();
            }
        }
    }

    @Override
    public void onChanged(String price) {
        // For price 4.99 the script becomes set_price('4.99'); and is run at once.
        script = String.format(Locale.US, "set_price('%s');", price);
        runScript();
    }
}
