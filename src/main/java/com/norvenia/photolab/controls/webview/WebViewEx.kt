/*
 * A WebView that runs destroy, pause and resume inside catch-all handlers and records whether it
 * has been destroyed. Failures are printed and reported to analytics rather than thrown to the
 * caller.
 */
package com.norvenia.photolab.controls.webview

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView
import com.norvenia.photolab.utils.analytics.AnalyticsUtils

class WebViewEx : WebView {
    /**
     * Set before the platform teardown runs, so it is true even if super.destroy() throws.
     */
    var destroyed = false

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    fun destroySafely() {
        try {
            destroy()
        } catch (t: Throwable) {
            // Any Throwable is swallowed here, including Errors.
            t.printStackTrace()
            AnalyticsUtils.logException(t, context)
        }
    }

    fun pauseSafely() {
        try {
            onPause()
        } catch (t: Throwable) {
            t.printStackTrace()
            AnalyticsUtils.logException(t, context)
        }
    }

    fun resumeSafely() {
        try {
            onResume()
        } catch (t: Throwable) {
            t.printStackTrace()
            AnalyticsUtils.logException(t, context)
        }
    }

    override fun destroy() {
        // Overriding destroy sets the flag for both direct calls and destroySafely.
        destroyed = true
        super.destroy()
    }
}
