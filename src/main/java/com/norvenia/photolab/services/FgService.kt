package com.norvenia.photolab.services

import android.app.Notification
import android.content.Context
import androidx.core.app.NotificationManagerCompat
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Runs one session's work (keyed by K) in the background while its ongoing notification is shown;
 * the notification goes when the work ends or the session is stopped.
 */
abstract class FgService<K>(@JvmField val context: Context) {

    abstract val notificationId: Int

    var job: Job? = null
        private set
    private var sessionKey: K? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** cancelRunning: a session still running is stopped first. */
    fun runForeground(key: K, notification: Notification, name: String, cancelRunning: Boolean, block: suspend CoroutineScope.() -> Unit) {
        val previous = job
        val manager = NotificationManagerCompat.from(context)
        manager.notify(notificationId, notification)
        val started = scope.launch(CoroutineName(name), CoroutineStart.LAZY) {
            try {
                block()
            } finally {
                if (job === coroutineContext[Job]) manager.cancel(notificationId)
            }
        }
        sessionKey = key
        job = started
        if (cancelRunning) previous?.cancel()
        started.start()
    }

    fun stopSessionById(key: K) {
        if (key == sessionKey) job?.cancel()
    }
}
