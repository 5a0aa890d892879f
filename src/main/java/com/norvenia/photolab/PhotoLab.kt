package com.norvenia.photolab

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.work.Configuration
import com.informe.halloween.R
import com.norvenia.photolab.utils.AdHelper
import com.norvenia.photolab.utils.LowMemoryListener
import com.norvenia.photolab.utils.NotificationUtils
import com.norvenia.photolab.utils.PrefsPreloader
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import com.norvenia.stickers.utils.StickerMarket

/**
 * The application: preloads its preferences, sets up analytics, the ad manager, the push notification channels and the low
 * memory report once, and runs appStartCallbacks when the app comes to the foreground (its first
 * started activity), appStopCallbacks when it leaves it (its last stopped one).
 */
open class PhotoLab : Application(), StickerMarket, Application.ActivityLifecycleCallbacks, Configuration.Provider {

    /** WorkManager (local notifications) starts on its first use. */
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().setDefaultProcessName(packageName).build()

    private var startedActivities = 0

    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(this)
        registerComponentCallbacks(LowMemoryListener(this))
        PrefsPreloader.preload(this)
        AnalyticsWrapper.getInstance(this)
        AdHelper.getAdManager(this)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        NotificationUtils.ensureChannel(this, notificationManager, "push", R.string.push_notification_channel)
        NotificationUtils.ensureChannel(this, notificationManager, "high", R.string.extra_push_notification_channel)
    }

    /** The store page of a sticker pack app. */
    override fun getMarketIntent(context: Context, appId: String): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appId"))

    override fun onActivityStarted(activity: Activity) {
        if (startedActivities++ == 0) appStartCallbacks.toList().forEach { it.run() }
    }

    override fun onActivityStopped(activity: Activity) {
        if (--startedActivities == 0) appStopCallbacks.toList().forEach { it.run() }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit

    companion object {
        @JvmField
        val appStartCallbacks: MutableList<Runnable> = ArrayList()

        @JvmField
        val appStopCallbacks: MutableList<Runnable> = ArrayList()
    }
}
