package unnamed

import com.norvenia.photolab.notifications.LocalNotificationHelper

/** The app left the foreground: the "reminders" notifications are planned. */
class LocalNotificationStopCallback(private val helper: LocalNotificationHelper) : Runnable {
    override fun run() {
        helper.scheduleNotifications("reminders", helper.processingResultData)
    }
}
