/*
 * Buffers analytics events in a concurrent queue, tags each with an increasing number kept in
 * shared preferences, and sends them in batches as query-string URLs through the wrapper's
 * sendRequest. Adding an event goes through enqueueEvent to flushEvents, which either starts a
 * send at once or schedules a delayed coroutine timed from lastSendTime and flushPeriod. Sending
 * runs in a coroutine from sendRequests that repeatedly takes a batch from collectEventBatch,
 * builds the URL with appendEventToRequest, and removes the sent events from the queue. Without
 * network the queue is trimmed and a receiver waits for connectivity to retry. The class casts
 * ivmAnalyticsUtils to AnalyticsWrapper throughout, so it expects that type.
 */
package com.norvenia.analytics.vmanalytics

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiManager
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import com.norvenia.analytics.vmanalytics.IVMAnalyticProvider.EventWithNum
import com.norvenia.analytics.vmanalytics.IVMAnalyticProvider.VMEvent
import com.norvenia.photolab.fragments.EasterEggDialogFragment
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import java.io.IOException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class VMAnalyticProvider(private val context: Context, private val ivmAnalyticsUtils: IVMAnalyticsUtils) : IVMAnalyticProvider {

    /**
     * Most events one collected batch may hold; a request can carry fewer when the URL length
     * limit is hit.
     */
    private val MAX_POST_BATCH_LEN = 20
    private val MAX_DATA_PARAM_LEN = 256
    /**
     * Cap enforced by trimQueue, which drops the oldest events first.
     */
    private val MAX_EVENT_QUEUE_LEN = 200
    private val SHARED_NAME = "VMAnalyticProv"
    private val KEY_REQUEST_NUMBER = "prefs_request_number"

    /**
     * Loaded on first use from preferences, so numbering continues across restarts as far as
     * saveRequestNumber has stored it; a missing key starts at 0, making the first event number 1.
     */
    private val requestNumber by lazy { context.getSharedPreferences(SHARED_NAME, Activity.MODE_PRIVATE).let { AtomicLong(it.getLong(KEY_REQUEST_NUMBER, 0L)) } }
    /**
     * Flush interval in milliseconds, read from settings in seconds; e.g. 30 seconds gives 30000.
     * A value of 0 or below makes non-forced sends return early in sendRequestsAsync.
     */
    private val flushPeriod = TimeUnit.SECONDS.toMillis(Settings.get((ivmAnalyticsUtils as AnalyticsWrapper).context).analyticsFlushSeconds.toLong())
    /**
     * Tolerance in milliseconds: flush targets closer than this count as the same, and waits this
     * short are skipped.
     */
    private val updateDelta = 10L
    /**
     * Written from caller threads and from send coroutines; volatile so each reads the latest
     * value when checking the timeout.
     */
    @Volatile
    private var lastSendTime = System.currentTimeMillis()
    private val events = ConcurrentLinkedQueue<EventWithNum>()

    /**
     * The flag is passed unchanged to enqueueEvent.
     */
    override fun addEvent(event: VMEvent, forceFlush: Boolean) {
        if (forceFlush) {
            enqueueEvent(event, true)
        } else {
            enqueueEvent(event, false)
        }
    }

    private fun enqueueEvent(event: VMEvent, forceFlush: Boolean) {
        try {
            // Each event gets the next counter value; the counter is written to preferences right
            // away only when the wrapper counts no open activities, otherwise it is saved when a
            // send starts.
            val num = requestNumber.addAndGet(1)
            if ((ivmAnalyticsUtils as AnalyticsWrapper).activityCount.get() <= 0) {
                saveRequestNumber()
            }
            // An empty queue restarts the flush clock, so the first event after a quiet spell
            // waits a full flushPeriod instead of being sent at once because an old lastSendTime
            // has expired.
            if (events.peek() == null) {
                lastSendTime = System.currentTimeMillis()
            }
            events.add(EventWithNum(event, num))
            flushEvents(forceFlush)
        } catch (t: Throwable) {
            Log.e(TAG, "add", t)
        }
    }

    /**
     * Removes events from the head until at most MAX_EVENT_QUEUE_LEN remain; e.g. 250 queued gives
     * limit 50 and 50 polls, while 150 gives limit -50 and the range 1..-50 is empty.
     */
    private fun trimQueue() {
        synchronized(events) {
            val limit = events.size - MAX_EVENT_QUEUE_LEN
            for (i in 1..limit) {
                events.poll() //O(1)
            }
        }
    }

    /**
     * Before copying, records closing events for a current activity: adds the time since resume to
     * activityTotalTime when both are tracked, logs a "kill" event, then a "terminated" screen
     * event. The returned list is separate from the queue.
     */
    fun snapshotEvents(): ArrayList<EventWithNum> {
        //try to add closing events
        val analyticsWrapper = ivmAnalyticsUtils as AnalyticsWrapper
        if (analyticsWrapper.currentActivity != null) {
            if (analyticsWrapper.activityTotalTime != -1L) {
                analyticsWrapper.activityTotalTime += if (analyticsWrapper.activityResumeTime == -1L) 0L else SystemClock.uptimeMillis() - analyticsWrapper.activityResumeTime
                analyticsWrapper.trackEvent(analyticsWrapper.currentActivity!!, "kill", false)
            }
            AnalyticsEvent.trackScreenEvent(analyticsWrapper.context, analyticsWrapper.currentActivity!!, "terminated", false)
        }

        val eventsCopy = ArrayList<EventWithNum>(400)
        eventsCopy.addAll(events)
        return eventsCopy
    }

    /**
     * True only with a positive period, when at least flushPeriod ms have passed since
     * lastSendTime or the clock reads earlier than lastSendTime; e.g. period 30000, last send at
     * 1000, now 31000 gives true.
     */
    private fun isSendAnalyticsTimeoutPassed(): Boolean {
        val currentTime by lazy { System.currentTimeMillis() }
        return flushPeriod > 0
                && (lastSendTime + flushPeriod <= currentTime || lastSendTime > currentTime)
    }

    /**
     * Pairs a scheduled flush coroutine with the wall-clock time it targets, so a later call can
     * tell whether the schedule changed.
     */
    data class FlushEventsJobData(val job: Job, val actionTime: Long)

    /**
     * The running send coroutine from sendRequests, separate from the delayed flush timer held in
     * flushEventsJobData.
     */
    @Volatile
    private var flushEventsJob: Job? = null

    private val flushLock = Any()

    private var flushEventsJobData: FlushEventsJobData? = null

    private fun flushEvents(forceFlush: Boolean) {
        if (events.peek() != null && flushPeriod != -1L) {
            // A target of 0 means send now; otherwise it is when the period expires, e.g.
            // lastSendTime 1000 and period 30000 gives 31000.
            val actionTime = if (forceFlush || isSendAnalyticsTimeoutPassed()) 0L else (lastSendTime + flushPeriod)
            synchronized(flushLock) {
                val jobData = flushEventsJobData
                if (jobData != null) {
                    // A target within updateDelta of the pending flush keeps it and returns; any
                    // other target cancels the pending coroutine before a new one is set up.
                    val delta = Math.abs(actionTime - jobData.actionTime)
                    if (delta < updateDelta) {
                        return
                    }
                    jobData.job.cancel()
                }
                val fixedDelay = actionTime - updateDelta
                // A target already past, including 0, skips scheduling and falls through to the
                // immediate sendRequestsAsync after the lock.
                if (fixedDelay <= System.currentTimeMillis()) {
                    //rare case
                } else {
                    // E.g. target 31000 at 30995 leaves 5, below updateDelta, so the coroutine
                    // runs without waiting.
                    var sleepTime = actionTime - System.currentTimeMillis()
                    if (sleepTime <= updateDelta) {
                        sleepTime = 0
                    }

                    val job = GlobalScope.launch(Dispatchers.Default) {
                        delay(sleepTime)

                        if (!isActive) {
                            return@launch
                        }

                        // A send may have moved lastSendTime while the timer slept; then the flush
                        // is rescheduled from the new time instead of sending early.
                        if (isSendAnalyticsTimeoutPassed()) {
                            sendRequestsAsync()
                        } else {
                            if (events.peek() != null) {
                                flushEvents(false)
                            }
                        }
                    }
                    flushEventsJobData = FlushEventsJobData(job, actionTime)

                    return
                }
            }
            //rare case
            sendRequestsAsync(false)
        }
    }

    /**
     * Commits synchronously under a class-wide lock so concurrent saves from any thread write one
     * after another.
     */
    private fun saveRequestNumber() {
        val prefs = context.getSharedPreferences(SHARED_NAME, Activity.MODE_PRIVATE)
        val number = prefs.edit()
        synchronized(VMAnalyticProvider::class.java) {
            number.putLong(KEY_REQUEST_NUMBER, requestNumber.get())
                .commit()
        }
    }

    /**
     * Returns true when nothing needs sending or a normal send was started, and false when the
     * network is down. With forceSend the calling thread blocks until a send job finishes, and the
     * result tells whether the queue emptied.
     */
    fun sendRequestsAsync(forceSend: Boolean = false): Boolean {
        if (events.peek() == null || (!forceSend && flushPeriod <= 0)) { //force flush application, case when mAnalyticsFlushPeriod <= 0
            return true
        }
        // Offline, the queue is capped and, for normal sends, the receiver is registered so
        // sending resumes once the network returns.
        if (!(ivmAnalyticsUtils as AnalyticsWrapper).isNetworkAvailable) {
            trimQueue()
            if (!forceSend) {
                context.registerReceiver(wifiStateReceiver, wifiStateFilter)
            }
            return false
        }

        synchronized(sendLock) {
            // Only one send job runs at a time; a forced call starts its own job below, after any
            // running job ends.
            if (flushEventsJob == null || flushEventsJob!!.isCompleted) {
                //double check
                if (events.peek() == null) {
                    return true
                }
                if (!forceSend) {
                    flushEventsJob = sendRequests()
                }
            }
        }

        if (forceSend) {
            val currentJob = flushEventsJob
            if (currentJob != null && !currentJob.isCompleted) {
                // The running job is awaited first, since it may already drain the queue.
                runBlocking {
                    currentJob.join()
                }
            }
            //double check
            if (events.peek() == null) {
                return true
            }
            if (!(ivmAnalyticsUtils as AnalyticsWrapper).isNetworkAvailable) {
                return false
            }
            var newJob: Job
            synchronized(sendLock) {
                val job = flushEventsJob
                // Another thread may have started a job meanwhile; that job is joined instead of
                // starting a second one.
                if (job != null && !job.isCompleted) {
                    newJob = job
                } else {
                    //double check
                    if (events.peek() == null) {
                        return true
                    }
                    newJob = sendRequests()
                    flushEventsJob = newJob
                }
            }
            runBlocking {
                newJob.join()
            }
            //double check
            return events.peek() == null
        }

        return true
    }

    private val sendLock = Any()

    /**
     * Each loop pass sends one batch and removes it from the queue; the loop stops on an empty
     * queue, cancellation, a false send result, an IOException or a removal mismatch. The counter
     * is saved and lastSendTime reset at the start.
     */
    private fun sendRequests(): Job {
        return GlobalScope.launch(Dispatchers.Default) {
            //nested try-catch block for analitics error ignoring
            saveRequestNumber()
            lastSendTime = System.currentTimeMillis()
            var caughtByCatch: Throwable? = null
            try {
                repeat@
                while (isActive) {
                    val eventsToPost = collectEventBatch()
                    if (eventsToPost.size <= 0) {
                        break
                    }

                    val friendlyEvent = eventsToPost[0]
                    val s = StringBuilder()
                    var friendlyNum = friendlyEvent.num
                    var first = friendlyEvent
                    val firstNum = friendlyEvent.num

                    var idfaPresent = false
                    // Common params of the batch's first event are encoded once into a suffix
                    // placed after all events; batch members share these values except timestamp
                    // and idfa, so the first event's timestamp stands for the batch.
                    for (param in first.event.commonParams) {
                        s.append('&')
                        s.append(param.name)
                        s.append('=')
                        s.append(VMEvent.urlEncodeCustom(param.value))
                        if (IDFA == param.name) {
                            idfaPresent = true
                        }
                    }
                    // The manager's idfa is appended without encoding, only when the event carried
                    // none.
                    if (!idfaPresent && VMAnalyticManager.idfa != null) {
                        s.append('&')
                        s.append(IDFA)
                        s.append('=')
                        s.append(VMAnalyticManager.idfa)
                    }

                    val host = if (EasterEggDialogFragment.isHttpsEnabled((ivmAnalyticsUtils as AnalyticsWrapper).context)) "https" else "http"
                    val builderString = "$host://log.analytics.example/?"
                    var requestBuffer: StringBuilder? = StringBuilder(builderString)
                    appendEventToRequest(requestBuffer!!, 0, first)

                    var fullRequest: String? = null
                    // Events after the first are added one at a time; the first is sent even if it
                    // alone exceeds the limit.
                    for (i in 1 until eventsToPost.size) {
                        if (!isActive) {
                            break@repeat
                        }

                        val request = requestBuffer!!.toString()
                        first = eventsToPost[i]
                        friendlyNum = first.num
                        requestBuffer.append("&")
                        appendEventToRequest(requestBuffer, i, first)
                        // When adding event i makes URL plus suffix exceed MAX_REQUEST_LEN, the
                        // request built before it is used and events from i on are cut from the
                        // batch, staying queued for the next pass; e.g. a batch of 20 overflowing
                        // at i = 12 sends 12 events.
                        if (requestBuffer.length + s.length > AnalyticsLimitPolicy.MAX_REQUEST_LEN) {
                            fullRequest = request + s
                            eventsToPost.subList(i, eventsToPost.size).clear()
                            requestBuffer = null
                            break
                        }
                    }
                    if (requestBuffer != null) {
                        fullRequest = requestBuffer.toString() + s
                    }

                    if (!isActive) {
                        break@repeat //break cycle
                    }

                    try {
                        if (!(ivmAnalyticsUtils as AnalyticsWrapper).sendRequest(fullRequest!!)) {
                            break@repeat //break cycle
                        }
                    } catch (ex: IOException) {
                        caughtByCatch = ex
                        Log.e(TAG, "sendRequests(): exception while sending request", ex)
                        FirebaseAnalyticsProvider.getInstance(context).logException(ex)
                        break@repeat //break cycle
                    }

                    // Sent events are removed by equality under the queue lock; if any is not
                    // found the loop stops.
                    val sumRemoved = synchronized(events) {
                        var innerSumRemoved = 0
                        eventsToPost.iterator().forEach {
                            if (events.remove(it)) {
                                innerSumRemoved++
                            }
                        }
                        innerSumRemoved
                    }
                    if (sumRemoved != eventsToPost.size) {
                        Log.e(TAG, "sendRequests(): Posted events cann't be removed!")
                        break@repeat //break cycle
                    }
                } //end of while
            } catch (ex: Throwable) {
                caughtByCatch = ex
                Log.e(TAG, "sendRequests()", ex)
                FirebaseAnalyticsProvider.getInstance(context).logException(ex)
            } finally {
                // After any exit the clock restarts; if not cancelled, the queue is capped, then
                // remaining events are rescheduled unless an exception ended the loop, while an
                // empty queue clears the wrapper's temp state.
                lastSendTime = System.currentTimeMillis()
                if (this.isActive) {
                    trimQueue()
                    if (events.peek() != null) {
                        if (caughtByCatch == null) {
                            flushEvents(false)
                        }
                    } else if ((ivmAnalyticsUtils as AnalyticsWrapper).hasTempState()) {
                        //reset temp state
                        (ivmAnalyticsUtils as AnalyticsWrapper).resetTempState()
                    }
                }
            }
        }
    }

    private val wifiStateFilter = IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION)

    /**
     * Registered only when a normal send finds no network; on the first network-state broadcast
     * that sees the network available it unregisters itself and retries.
     */
    private val wifiStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if ((ivmAnalyticsUtils as AnalyticsWrapper).isNetworkAvailable) {
                context.unregisterReceiver(this)
                sendRequestsAsync()
            }
        }
    }

    /**
     * Takes the head event, then following events while each matches the head's common params, up
     * to MAX_POST_BATCH_LEN; the first non-matching event ends the batch, keeping queue order. An
     * empty queue gives an empty list.
     */
    private fun collectEventBatch(): MutableList<EventWithNum> {
        synchronized(events) {
            val iterator = events.iterator()
            if (iterator.hasNext()) {
                val friendlyBatches = ArrayList<EventWithNum>(MAX_POST_BATCH_LEN)

                val friendlyEvent = iterator.next()
                friendlyBatches.add(friendlyEvent)

                val smap = friendlyEvent.event.commonParams

                // The required match count is the head's param count minus its idfa entries.
                var minParamsForMatched = smap.size
                val sparams = HashMap<String, String>(minParamsForMatched)
                for (param in smap) {
                    if (IDFA == param.name) {
                        minParamsForMatched--
                        continue
                    }
                    sparams[param.name] = param.value
                }

                while (iterator.hasNext()) {
                    val currentEvent = iterator.next()
                    var matched = 0
                    for (param in currentEvent.event.commonParams) {
                        val key = param.name
                        // A timestamp counts as matched whatever its value, and idfa is skipped.
                        if (TIMESTAMP == key) {
                            matched++
                            continue
                        }
                        if (IDFA == key) {
                            continue
                        }
                        if (!TextUtils.equals(sparams[param.name], param.value)) {
                            break
                        }
                        matched++
                    }

                    // E.g. head {app=a, timestamp=1, idfa=x} needs 2; {app=a, timestamp=5} scores
                    // 2 and joins, while {app=b, timestamp=5} stops at app and ends the batch.
                    if (matched != minParamsForMatched) {
                        break
                    }

                    friendlyBatches.add(currentEvent)
                    if (friendlyBatches.size >= MAX_POST_BATCH_LEN) {
                        break
                    }
                }
                return friendlyBatches
            }
            return ArrayList<EventWithNum>()
        }
    }

    /**
     * Writes event_num[pos]=num&event[pos]=name, then &name[pos]=value per param; e.g. pos 2 and
     * num 57 start with event_num[2]=57&event[2]=. Values are trimmed, dropped when empty, cut
     * before encoding, and every space in the event part, names included, becomes an underscore.
     */
    private fun appendEventToRequest(
        s: StringBuilder,
        pos: Int,
        e: EventWithNum
    ) {
        s.append("event_num[").append(pos).append("]=").append(e.num).append('&')
        val event = e.event
        val suffix = "[$pos]="
        val sb = StringBuilder("event").append(suffix)
        sb.append(event.name)
        for (param in event.params) {
            val value = param.value?.trim { it <= ' ' }
            var val2 = if (TextUtils.isEmpty(param.value) || TextUtils.isEmpty(value)) null else value
            if (val2 != null) {
                // truncate before encoding
                val maxLength = if (param.name != null && param.name.startsWith("data.")) AnalyticsLimitPolicy.MAX_EVENT_DATA_PARAM_LEN else MAX_DATA_PARAM_LEN
                if (val2.length > maxLength) {
                    val2 = val2.substring(0, maxLength)
                }
                val2 = VMEvent.urlEncodeCustom(val2)
            }
            if (!TextUtils.isEmpty(val2)) {
                sb.append('&')
                sb.append(param.name).append(suffix).append(val2)
            }
        }
        val eventString = sb.toString().replace(' ', '_')
        s.append(eventString)
    }

    companion object {
        private val TAG = "VMAnalyticProv"
        private const val IDFA = "idfa"
        private const val TIMESTAMP = "timestamp"
    }

    interface IVMAnalyticsUtils

}
