/*
 * Receives the broadcast that fires when a user dismisses a notification, and reports it as a
 * "push_deleted" analytics event. The event carries the v1, v2 and action extras, plus whether the
 * app was in the foreground. createPendingIntent builds the matching delete intent with the same
 * action and extra keys, so both halves must keep those strings in step. Broadcasts with any other
 * action are ignored.
 */
package com.norvenia.photolab.broadcasts

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.analytics.vmanalytics.VMAnalyticManager
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import com.norvenia.stickers.utils.UtilsCommon

/**
 * Handles notification deleting by a user
 * */
class NotificationDeleteReceiver : BaseBroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        UtilsCommon.logIntent(context, intent)

        when (intent.action) {
            NOTIFICATION_DELETE -> {
                // The foreground state is read when the notification is dismissed, not when it was
                // posted.
                val isAppInForeground = !AnalyticsWrapper.getInstance(context).isBackground
                // Extras the sender left out arrive as null and are put into the event as they
                // are.
                val v1 = intent.getStringExtra("v1")
                val v2 = intent.getStringExtra("v2")
                val notifAction = intent.getStringExtra(NOTIF_ACTION)
                val manager: VMAnalyticManager = AnalyticsWrapper.getAnalyticManager(context)
                val builder = EventParams.newBuilder()
                builder.putBoolean("isAppInForeground", isAppInForeground)
                builder.putString("v1", v1)
                builder.putString("v2", v2)
                builder.putString("action", notifAction)
                manager.sendEvent("push_deleted", builder.build(), false)
            }
        }
    }

    companion object {
        private val TAG = KtUtils.getTag(NotificationDeleteReceiver::class)

        const val NOTIFICATION_DELETE = "notification_deleted"

        const val NOTIF_ACTION = "notif_action"

        @JvmStatic
        fun createPendingIntent(
            context: Context,
            requestCode: Int,
            v1: String?,
            v2: String?,
            notifAction: String?
        ): PendingIntent? {
            // Returns null under restriction, so callers must handle a notification that has no
            // delete intent.
            if (UtilsCommon.isRestricted(context)) return null

            val notifIntent = Intent(context, NotificationDeleteReceiver::class.java).apply {
                // This action is what onReceive matches on; without it the event would not be
                // sent.
                action = NOTIFICATION_DELETE
                putExtra("v1", v1)
                putExtra("v2", v2)
                putExtra(NOTIF_ACTION, notifAction)
            }

            // Extras do not make PendingIntents distinct, so a notification that reuses a
            // requestCode updates the shared delete intent with its own extras.
            return PendingIntent.getBroadcast(
                context,
                requestCode,
                notifIntent,
                Utils.getPendingIntentUpdateCurrentFlags()
            )
        }
    }
}
