/*
 * Run it to send one blocking HTTP GET on the calling thread that reports an error message to a
 * given endpoint and asks for JSON. Any failure, including URL parsing, the network or a
 * non-success status, is only logged, and failures from the try block are also reported to
 * analytics. Nothing is thrown back. The response is closed on every path.
 */
package com.norvenia.photolab.utils.web;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.network.OkHttpUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.connection.RealCall;

// Sends the error message to the given url as a query parameter
public class SendErrorRunnable implements Runnable {
    public final String url;
    public final String errorMessage;
    public final Context context;

    public SendErrorRunnable(String url, String errorMessage, Context context) {
        this.url = url;
        this.errorMessage = errorMessage;
        this.context = context;
    }

    @Override
    public void run() {
        Response resp = null;
        try {
            Uri uri = Uri.parse(url);
            // appendQueryParameter encodes the message and keeps any existing query: an existing
            // query x=1 with message "a b" becomes x=1&error_message=a%20b.
            uri = uri.buildUpon()
                    .appendQueryParameter("error_message", errorMessage)
                    .build();

            Request.Builder bld = new Request.Builder();
            bld.url(uri.toString());
            bld.addHeader("Accept", "application/json");
            Request request = bld.build();
            // execute blocks until the response arrives; on Android's main thread the network call
            // throws instead, and that ends up in the catch below.
            resp = ((RealCall) OkHttpUtils.getClient(context).newCall(request)).execute();
            // A non-2xx status is only logged; the body is never read.
            if (!resp.isSuccessful()) {
                Log.e(WebComboBuilderUtils.TAG, "Http code: " + resp.code());
            }
        } catch (Throwable throwable) {
            Log.e(WebComboBuilderUtils.TAG, "send error: " + errorMessage, throwable);
            AnalyticsUtils.logException(throwable, context);
        } finally {
            UtilsCommon.closeSilently(resp);
        }
    }
}
