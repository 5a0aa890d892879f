package com.norvenia.photolab.utils.analytics

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.analytics.vmanalytics.VMAnalyticManager
import com.norvenia.analytics.vmanalytics.VMAnalyticProvider
import com.norvenia.photolab.utils.network.OkHttpUtils
import com.norvenia.stickers.utils.UtilsCommon
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Request

/**
 * The app's analytics: one manager whose events carry the device's common params and are sent by
 * VMAnalyticProvider through sendRequest. It also counts the resumed activities and the time spent
 * on the current one.
 */
class AnalyticsWrapper private constructor(context: Context) : VMAnalyticProvider.IVMAnalyticsUtils,
    Application.ActivityLifecycleCallbacks {

    val context: Context = context.applicationContext
    val activityCount = AtomicInteger(0)
    @Volatile
    var currentActivity: Activity? = null
    /** Time shown of the current activity until its last pause; -1 when none is being counted. */
    @Volatile
    var activityTotalTime = -1L
    /** Uptime of the current activity's resume; -1 while paused. */
    @Volatile
    var activityResumeTime = -1L
    val uniqueFetcher = ContentUniqueFetcher()
    private val client = OkHttpUtils.getClient(this.context)
    val manager = VMAnalyticManager(VMAnalyticProvider(this.context, this)) {
        AnalyticsDeviceInfo.getInstance(this.context).getAnalyticsParams(this.context)
    }

    init {
        (this.context as? Application)?.registerActivityLifecycleCallbacks(this)
    }

    val isBackground: Boolean get() = activityCount.get() <= 0

    val isNetworkAvailable: Boolean
        get() = UtilsCommon.isOnline(context)

    fun isEnabled(): Boolean = prefs().getBoolean("enabled", true)

    fun isOnboardingCompleted(): Boolean = prefs().getBoolean("onboarding_completed", false)

    private fun prefs() = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    /**
     * GETs the URL; true when the server took it.
     */
    @Throws(IOException::class)
    fun sendRequest(url: String): Boolean {
        client.newCall(Request.Builder().url(url).build()).execute().use { return it.isSuccessful }
    }

    /** Sends the time the activity was shown, then stops counting it. */
    fun trackEvent(activity: Activity, action: String, forceFlush: Boolean) {
        val builder = EventParams.newBuilder()
        builder.putString("screenName", AnalyticsUtils.getScreenName(activity))
        builder.putString("action", action)
        builder.putString("time", activityTotalTime.toString())
        manager.sendEvent("screen_time", builder.build(), forceFlush)
        activityTotalTime = -1L
    }

    fun hasTempState(): Boolean = activityTotalTime != -1L || activityResumeTime != -1L

    fun resetTempState() {
        activityTotalTime = -1L
        activityResumeTime = -1L
    }

    override fun onActivityResumed(activity: Activity) {
        activityCount.incrementAndGet()
        currentActivity = activity
        if (activityTotalTime == -1L) activityTotalTime = 0L
        activityResumeTime = SystemClock.uptimeMillis()
    }

    override fun onActivityPaused(activity: Activity) {
        activityCount.decrementAndGet()
        if (activityResumeTime != -1L) activityTotalTime += SystemClock.uptimeMillis() - activityResumeTime
        activityResumeTime = -1L
        currentActivity = null
        trackEvent(activity, "pause", false)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit

    companion object {
        const val prefsName = "AnalyticsWrapper"

        @Volatile
        private var instance: AnalyticsWrapper? = null
        private val collectors = HashMap<String, ContentUniqueFetcher>()

        @JvmStatic
        fun getInstance(context: Context): AnalyticsWrapper =
            instance ?: synchronized(this) { instance ?: AnalyticsWrapper(context).also { instance = it } }

        @JvmStatic
        fun getAnalyticManager(context: Context): VMAnalyticManager = getInstance(context).manager

        /** The ids seen in this process, by content kind. */
        @JvmStatic
        fun getUniqueFetcher(context: Context): ContentUniqueFetcher = getInstance(context).uniqueFetcher

        /** The ids seen in this process by the collector of this name. */
        @JvmStatic
        fun getCollector(name: String): ContentUniqueFetcher =
            synchronized(collectors) { collectors.getOrPut(name) { ContentUniqueFetcher() } }
    }
}
