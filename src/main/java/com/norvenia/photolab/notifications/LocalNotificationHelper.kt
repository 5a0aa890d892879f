/*
 * Schedules delayed local reminder notifications with WorkManager for a named event, using
 * per-event config from Settings and two time gates kept in shared preferences. Instances come
 * from the companion, which hands the private constructor to SingletonHolder1, and each
 * construction registers start and stop callbacks in PhotoLab's lists. scheduleNotifications reads
 * the config, returns early if a gate applies, and builds one delayed request per usable item. For
 * each request it starts the image preload and logs an analytics event, then enqueues every
 * request under one unique name that replaces earlier ones. The companion's lastContentId carries
 * the last chosen content id across calls.
 */
package com.norvenia.photolab.notifications

import android.content.Context
import android.util.Log
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.PhotoLab
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.photolab.utils.singleton.SingletonHolder1
import com.norvenia.stickers.utils.UtilsCommon
import unnamed.LocalNotificationStartCallback
import unnamed.LocalNotificationStopCallback
import java.util.concurrent.TimeUnit

class LocalNotificationHelper private constructor(appContext: Context) {

    companion object :
        SingletonHolder1<LocalNotificationHelper, Context>(::LocalNotificationHelper) {
        private val TAG = KtUtils.getTag2(LocalNotificationHelper::class)
        /**
         * Lives in the companion, so it is shared by every instance and kept only in memory. It is
         * passed to getRandomContent and updated after each scheduled item, so a later item or
         * call sees the id chosen just before it.
         */
        private var lastContentId: Int? = null
    }

    /**
     * The application context is kept rather than the caller's context, so this long-lived object
     * does not hold on to an Activity.
     */
    val context: Context = appContext.applicationContext
    private val appStartCallback: Runnable = LocalNotificationStartCallback(this)

    private val appStopCallback: Runnable = LocalNotificationStopCallback(this)

    var processingResultData: ProcessingResultData? = null

    /**
     * The contains checks stop the same callback object from being added twice to PhotoLab's
     * lists.
     */
    init {
        if (!PhotoLab.appStartCallbacks.contains(appStartCallback)) {
            PhotoLab.appStartCallbacks.add(appStartCallback)
        }
        if (!PhotoLab.appStopCallbacks.contains(appStopCallback)) {
            PhotoLab.appStopCallbacks.add(appStopCallback)
        }
    }

    fun scheduleNotifications(event: String, resultData: ProcessingResultData?) {
        try {
            val localNotifications = Settings.getLocalNotifications(context, event)
            if (localNotifications == null || UtilsCommon.isEmpty(localNotifications.items)) {
                Log.i(TAG, "skip: no items found notifications.local_v2.$event")
                return
            }

            val currentTimeMils = System.currentTimeMillis()
            val localPrefs = context.getSharedPreferences(
                AnalyticsDeviceInfo.prefsName,
                Context.MODE_PRIVATE
            )
            // A missing key reads as -1, so on first use the processing gate below is skipped.
            val lastTriggerTime = localPrefs.getLong("last_processing_time", -1)
            // The "processing" event itself bypasses this gate. For any other event with
            // lastProcessingInterval 30, the limit is 1,800,000 ms. Processing 20 minutes ago
            // skips scheduling, and because of the <= test, exactly 30 minutes ago skips too.
            if ("processing" != event && lastTriggerTime > 0) {
                val interval = currentTimeMils - lastTriggerTime
                if (interval <= TimeUnit.MINUTES.toMillis(localNotifications.lastProcessingInterval.toLong())) {
                    Log.i(
                        TAG,
                        "skip: $event little time has passed since last processing: ${localNotifications.lastProcessingInterval}"
                    )
                    return
                }
            }
            val lastShowTime = localPrefs.getLong("last_reminders_notification_time", -1)
            val lastNotificationInterval = localNotifications.lastNotificationInterval
            // The same gate applies against the last time a reminder was shown, and it applies to
            // every event including "processing".
            if (lastShowTime > 0) {
                val interval = currentTimeMils - lastShowTime
                if (interval <= TimeUnit.MINUTES.toMillis(lastNotificationInterval.toLong())) {
                    Log.i(
                        TAG,
                        "skip: $event little time has passed since last notification show: $lastNotificationInterval"
                    )
                    return
                }
            }

            val workRequests = ArrayList<OneTimeWorkRequest>()
            // The !! relies on the null and empty check at the top of the method. Null entries
            // inside the list are skipped.
            localNotifications.items!!.forEach { item ->
                if (item == null) return@forEach
                val contentId = item.getRandomContent(lastContentId)
                if (contentId == null) {
                    Log.e(TAG, "error: bad config content")
                    return@forEach
                }

                val notification = Settings.getNotification(context, contentId)
                if (notification == null) {
                    Log.e(TAG, "error: bad config content id=$contentId")
                    return@forEach
                }

                // The index is 1-based and counts only requests actually built, so skipped items
                // leave no gaps. For items [null, A, B], A gets 1 and B gets 2.
                val index = workRequests.size + 1
                // Delays are in minutes and each counts from enqueue time. The list is enqueued as
                // parallel work, not as a chain.
                val delay = item.timeInterval

                val data = LocalNotificationWorker.buildInputData(
                    context,
                    659457524,
                    contentId,
                    event,
                    index,
                    resultData
                )

                val workRequest = OneTimeWorkRequest.Builder(LocalNotificationWorker::class.java)
                    .setInitialDelay(delay.toLong(), TimeUnit.MINUTES)
                    .setInputData(data)
                    .addTag(LocalNotificationWorker.TAG)
                    .build()
                workRequests.add(workRequest)

                lastContentId = contentId

                // Starts loading the notification image at scheduling time rather than when the
                // worker runs.
                notification.image?.let {
                    LocalNotificationWorker.loadImageRequest(context, it)
                        .preload()
                }
                Log.i(TAG, "plan: id=$contentId with delay: $delay min")
                AnalyticsEvent.localNotificationPlanned(
                    context,
                    delay,
                    notification.p?.v1,
                    notification.p?.v2,
                    notification.action,
                    event,
                    index
                )
            }
            // When every item was skipped, nothing is enqueued, so earlier queued reminders stay
            // in place.
            if (UtilsCommon.isEmpty(workRequests)) {
                Log.e(TAG, "Empty workRequests $event")
                return
            }
            Log.i(TAG, "WorkManager enqueue ${workRequests.size} works. Event: $event")
            // REPLACE cancels any pending work under the same unique name, so each successful call
            // drops the reminders queued by the previous one.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(
                    LocalNotificationWorker.TAG,
                    ExistingWorkPolicy.REPLACE,
                    workRequests
                )
        } catch (e: Throwable) {
            // Any failure is logged and swallowed, so callers never see an exception from
            // scheduling.
            e.printStackTrace()
            AnalyticsUtils.logException(e, null)
        }
    }
}
