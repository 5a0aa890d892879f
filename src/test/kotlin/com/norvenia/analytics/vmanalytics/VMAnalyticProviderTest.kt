/*
 * Robolectric tests that send events through the analytics wrapper and read them back from a local
 * log host supplied by the Social rule. One checks the order, numbering, param trimming, common
 * params and batching of 38 events; the other checks which memory trims produce a low-memory
 * event. Each test starts from a reset wrapper and restores the default time zone afterwards.
 */
package com.norvenia.analytics.vmanalytics

import android.content.ComponentCallbacks2
import com.norvenia.photolab.community.Social
import com.norvenia.photolab.community.waitFor
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import java.util.TimeZone
import localserver.AnalyticsLogHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VMAnalyticProviderTest {
    @get:Rule
    val social = Social()
    private val server get() = social.server
    private val zone = TimeZone.getDefault()

    /** Other tests' screens queue events in the app-wide wrapper; this test starts with a new one. */
    @Before
    fun freshWrapper() {
        AnalyticsWrapper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun restore() {
        // The default zone is process-wide, so the zone read at construction is put back.
        TimeZone.setDefault(zone)
    }

    @Test
    fun eventsReachTheLogServerInBatchesWithinTheLimits() {
        // A zone id with '+' shows that common params are URL-encoded.
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+3"))
        val context = RuntimeEnvironment.getApplication()
        // Indices 0 to 21 hold these requests, so events[21] is the last one, unit21; 22 + 15 + 1
        // dump gives the awaited 38.
        repeat(22) { AnalyticsEvent.adRequested(context, "unit$it") }
        repeat(15) { AnalyticsEvent.adLoadResult(context, "unit$it", 0, "404", "m".repeat(300)) }
        val params = EventParams.newBuilder().putString("data.dump", "d".repeat(2000)).build()
        AnalyticsWrapper.getAnalyticManager(context).sendEvent("dump", params, true)

        val host = server.host<AnalyticsLogHost>(AnalyticsLogHost.NAME)
        waitFor("the 38 events") { host.events().size >= 38 }
        val events = host.events()

        assertEquals(List(22) { "ad_requested" } + List(15) { "ad_load_result" } + "dump", events.map { it.name })
        assertEquals("unit21", events[21].params["unitId"])
        assertTrue(events.zipWithNext().all { (a, b) -> b.num == a.num + 1 })
        // events[22] is the first load result; its 300-char message arrives cut to 256.
        assertEquals(256, events[22].params["errorMessage"]!!.length)
        // events[37] is the dump; its 2000-char data param is cut to the policy limit.
        assertEquals(AnalyticsLimitPolicy.MAX_EVENT_DATA_PARAM_LEN, events[37].params["data.dump"]!!.length)
        val common = events[0].common
        assertEquals("80", common["app_id"])
        assertEquals("android", common["os"])
        assertEquals("Etc/GMT+3", common["localtz"])
        // At most 20 events a request; the 18 after the first 20 need more than one request, as a
        // request of several events stays within the length.
        val batches = events.groupBy { it.batch }.values.map { it.size }
        assertEquals(20, batches[0])
        assertTrue(batches.all { it <= 20 } && batches.size > 2)
        for ((request, size) in server.received().zip(batches)) {
            // zip stops at the shorter list; a request is checked against the length limit only
            // when it carries more than one event.
            val length = "https://log.analytics.example/?".length + request.query.length
            assertTrue(size == 1 || length <= AnalyticsLimitPolicy.MAX_REQUEST_LEN)
        }
    }

    @Test
    fun theSystemsCriticalMemoryTrimIsReported() {
        val context = RuntimeEnvironment.getApplication()
        context.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        context.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
        // The flush gives the wait below a marker that is sent after both trims.
        AnalyticsWrapper.getAnalyticManager(context).sendEvent("flush", EventParams.newBuilder().build(), true)

        val host = server.host<AnalyticsLogHost>(AnalyticsLogHost.NAME)
        waitFor("the flush") { host.events().any { it.name == "flush" } }
        // Only one low-memory event is expected, with is_trim "1": the UI_HIDDEN trim is expected
        // to yield none.
        assertEquals(listOf("1"), host.events().filter { it.name == "on_system_low_memory" }.map { it.params["is_trim"] })
    }
}
