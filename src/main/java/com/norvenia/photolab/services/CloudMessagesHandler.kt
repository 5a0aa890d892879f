/*
 * Shows a tap-to-open notification. An Intent is first wrapped into a PendingIntent keyed by the
 * notification id. The builder then gets its icon, texts, auto-cancel, tap and delete actions and,
 * when an image is given, a big-picture style, before being posted under that id.
 */
package com.norvenia.photolab.services

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.informe.halloween.R
import com.norvenia.photolab.utils.Utils

object CloudMessagesHandler {

    @JvmStatic
    fun showIntentNotification(
        context: Context, builder: NotificationCompat.Builder, id: Int, title: String, text: String,
        image: Bitmap?, intent: Intent, deleteIntent: PendingIntent?
    ) {
        // The id doubles as the request code, so notifications with different ids keep distinct
        // PendingIntents.
        val pendingIntent = PendingIntent.getActivity(context, id, intent, Utils.getPendingIntentUpdateCurrentFlags())
        showPendingIntentNotification(context, builder, id, title, text, image, pendingIntent, deleteIntent)
    }

    @JvmStatic
    fun showPendingIntentNotification(
        context: Context, builder: NotificationCompat.Builder, id: Int, title: String, text: String,
        image: Bitmap?, pendingIntent: PendingIntent, deleteIntent: PendingIntent?
    ) {
        builder.setSmallIcon(R.drawable.ic_notification_processing)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setDeleteIntent(deleteIntent)
        if (image != null) {
            // bigLargeIcon(null) hides the large icon while the notification is expanded, so the
            // picture isn't shown twice.
            builder.setLargeIcon(image)
                .setStyle(NotificationCompat.BigPictureStyle().bigPicture(image).bigLargeIcon(null as Bitmap?))
        }
        // Posting under an id that is already shown replaces that notification.
        NotificationManagerCompat.from(context).notify(id, builder.build())
    }
}
