package unnamed

import androidx.work.WorkManager
import com.norvenia.photolab.notifications.LocalNotificationHelper
import com.norvenia.photolab.notifications.LocalNotificationWorker

/** The app came to the foreground: the reminders still pending are dropped. */
class LocalNotificationStartCallback(private val helper: LocalNotificationHelper) : Runnable {
    override fun run() {
        WorkManager.getInstance(helper.context).cancelUniqueWork(LocalNotificationWorker.TAG)
    }
}
