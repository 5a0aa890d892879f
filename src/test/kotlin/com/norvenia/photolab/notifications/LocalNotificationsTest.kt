/*
 * Tests local notification scheduling and display through WorkManager under Robolectric. Before
 * each test, the config is replaced with one that defines notification events and the contents
 * their items refer to. Each test then either asks LocalNotificationHelper to plan work, or
 * enqueues LocalNotificationWorker directly with input from buildInputData. It waits for the
 * notification in the shadow NotificationManager and checks its channel, title, content intent or
 * picture. Dismissal is checked by sending the delete intent, idling the main looper and sending a
 * flush event, then polling the local analytics host for push_deleted. After each test, the
 * bundled default config is stored again so later tests start from it.
 */
package com.norvenia.photolab.notifications

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.informe.halloween.R
import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.photolab.activities.ResultActivity
import com.norvenia.photolab.activities.deeplink.DeepLinksActivity
import com.norvenia.photolab.community.Social
import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.models.CropNRotateModel
import com.norvenia.photolab.models.ImageUriPair
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.community.waitFor
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import localserver.AnalyticsLogHost
import localserver.SocialApiHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.CompletableFuture

@RunWith(RobolectricTestRunner::class)
class LocalNotificationsTest {
    /**
     * Read on each use, so every access goes through RuntimeEnvironment rather than a value
     * captured when the test object was built.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    @get:Rule
    val social = Social()
    private val server get() = social.server
    /**
     * Blocks on the future for the infos of the unique work named LocalNotificationWorker.TAG. The
     * scheduling test expects both planned processing items to appear under this single name.
     */
    private val works get() = WorkManager.getInstance(context).getWorkInfosForUniqueWork(LocalNotificationWorker.TAG).get()

    @Before
    fun start() {
        // Processing has two items with time_interval 30 and 1440, pointing at contents 1 and 3.
        // Reminders has one item plus last_processing_interval 120. "bad" names content 9, which
        // has no entry. Content 2 carries an image and feed_type recent for the feed test. The p
        // maps hold the v1 and v2 values expected back in push_deleted.
        val json = """{"notifications":{"local_v2":{
            "processing":{"items":[{"time_interval":30,"contents":[1]},{"time_interval":1440,"contents":[3]}]},
            "reminders":{"items":[{"time_interval":60,"contents":[1]}],"last_processing_interval":120},
            "bad":{"items":[{"time_interval":5,"contents":[9]}]}},
          "contents":{"1":{"title":{"en":"Come back"},"body":{"en":"New effects"},"action":"photolab://tab/3","p":{"v1":"tab","v2":"3"}},
            "3":{"title":{"en":"Still there?"},"body":{"en":"Try one"},"action":"photolab://tab/1","p":{"v1":"tab","v2":"1"}},
            "2":{"title":{"en":"Trending"},"body":{"en":"See it"},"image":"https://social-api.example/none.jpg","feed_type":"recent","action":"photolab://feed"}}}}"""
        // Stored both as raw JSON and as the parsed settings.
        Settings.store(context, json, Settings.parse(json))
        // Waiting on the result makes sure work from an earlier test no longer shows up in works.
        WorkManager.getInstance(context).cancelAllWork().result.get()
    }

    @After
    fun stop() {
        // Restores the config bundled as the default_config raw resource.
        val json = context.resources.openRawResource(R.raw.default_config).bufferedReader().use { it.readText() }
        Settings.store(context, json, Settings.parse(json))
    }

    @Test
    fun afterAProcessingItsItemsAreScheduledAndRemindersWaitTheirInterval() {
        val helper = LocalNotificationHelper.getInstance(context)
        // Records a processing as just having happened, so the reminders event, with
        // last_processing_interval 120, must leave the planned work unchanged.
        context.getSharedPreferences(AnalyticsDeviceInfo.prefsName, Context.MODE_PRIVATE).edit()
            .putLong("last_processing_time", System.currentTimeMillis()).commit()
        helper.scheduleNotifications("processing", null)
        // One enqueued work per processing item: two items give two states.
        assertEquals(listOf(WorkInfo.State.ENQUEUED, WorkInfo.State.ENQUEUED), works.map { it.state })
        // The ids are kept so the next calls can be shown to neither replace nor add work.
        val planned = works.map { it.id }

        helper.scheduleNotifications("reminders", null)
        assertEquals(planned, works.map { it.id })
        // an event whose items name no known content plans nothing and leaves them
        helper.scheduleNotifications("bad", null)
        assertEquals(listOf(WorkInfo.State.ENQUEUED, WorkInfo.State.ENQUEUED), works.map { it.state })
    }

    @Test
    fun theWorkerShowsTheReminderThatOpensItsLinkAndItsDismissalIsLogged() {
        val data = LocalNotificationWorker.buildInputData(context, 659457524, 1, "reminders", 1, null)
        WorkManager.getInstance(context).enqueue(OneTimeWorkRequest.Builder(LocalNotificationWorker::class.java).setInputData(data).build())
        val manager = shadowOf(context.getSystemService(NotificationManager::class.java))
        // The worker runs off the test thread, so the test polls until the notification is posted.
        waitFor("the notification") { manager.getNotification(659457524) != null }

        val notification = manager.getNotification(659457524)
        assertEquals("reminders", notification.channelId)
        assertEquals("Come back", shadowOf(notification).contentTitle)
        // savedIntent is the intent the content PendingIntent would start.
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals(DeepLinksActivity::class.java.name, open.component!!.className)
        assertEquals("photolab://tab/3", open.dataString)

        // Sending the delete intent and idling the main looper lets its receiver run before
        // analytics is flushed and polled.
        notification.deleteIntent.send()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        AnalyticsWrapper.getAnalyticManager(context).sendEvent("flush", EventParams.newBuilder().build(), true)
        val host = server.host<AnalyticsLogHost>(AnalyticsLogHost.NAME)
        waitFor("push_deleted") { host.events().any { it.name == "push_deleted" } }
        val deleted = host.events().first { it.name == "push_deleted" }.params
        // The logged params carry content 1's p values and its action.
        assertEquals(listOf("tab", "3", "photolab://tab/3"), listOf(deleted["v1"], deleted["v2"], deleted["action"]))
    }

    @Test
    fun dismissingTheSecondOfTwoProcessingRemindersLogsItsOwnLink() {
        // Plans the two processing items, with contents 1 and 3.
        LocalNotificationHelper.getInstance(context).scheduleNotifications("processing", null)
        val manager = shadowOf(context.getSystemService(NotificationManager::class.java))
        // Returns null while no notification with the shared id is posted.
        val title = { manager.getNotification(659457524)?.let { shadowOf(it).contentTitle } }
        // the planned reminders, run in turn as they fall due
        val dao = WorkManagerImpl.getInstance(context).workDatabase.workSpecDao()
        // The query runs on a common-pool thread, and get waits for the specs.
        val specs = CompletableFuture.supplyAsync { works.map { dao.getWorkSpec(it.id.toString())!! } }.get()
        // Sorting by initialDelay puts the 30 item (content 1) before the 1440 item (content 3).
        // Each is enqueued again as a fresh request so it runs now. Both use the same id, so the
        // second notification replaces the first.
        for ((spec, shown) in specs.sortedBy { it.initialDelay }.zip(listOf("Come back", "Still there?"))) {
            WorkManager.getInstance(context).enqueue(OneTimeWorkRequest.Builder(LocalNotificationWorker::class.java).setInputData(spec.input).build())
            waitFor(shown) { title() == shown }
        }

        // This is the second notification's delete intent. The last push_deleted must carry
        // content 3's action, tab/1, not content 1's tab/3.
        manager.getNotification(659457524).deleteIntent.send()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        AnalyticsWrapper.getAnalyticManager(context).sendEvent("flush", EventParams.newBuilder().build(), true)
        val host = server.host<AnalyticsLogHost>(AnalyticsLogHost.NAME)
        waitFor("push_deleted") { host.events().any { it.name == "push_deleted" } }
        assertEquals("photolab://tab/1", host.events().last { it.name == "push_deleted" }.params["action"])
    }

    @Test
    fun aFeedReminderShowsABeforeAfterCollageOfTheFeedsPost() {
        // Writes a 40 by 40 PNG into the cache dir and returns the file.
        val photo = { name: String -> File(context.cacheDir, name).apply {
            outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } } }
        val social = server.host<SocialApiHost>(SocialApiHost.NAME)
        // The local social host's post gets the after image as its image and the before image as
        // its contentUrl.
        social.post(3, 100, null, Uri.fromFile(photo("after.png")).toString(), null).contentUrl = Uri.fromFile(photo("before.png")).toString()
        // Content 2 is the feed content, with feed_type recent.
        val data = LocalNotificationWorker.buildInputData(context, 659457524, 2, "reminders", 1, null)
        WorkManager.getInstance(context).enqueue(OneTimeWorkRequest.Builder(LocalNotificationWorker::class.java).setInputData(data).build())
        val manager = shadowOf(context.getSystemService(NotificationManager::class.java))
        waitFor("the notification") { manager.getNotification(659457524) != null }

        // Exactly one request reaches the social host, at the feed path built from feed_type.
        assertEquals("/api/v1/feed/recent", server.received().single { it.host == SocialApiHost.NAME }.path)
        val picture = manager.getNotification(659457524).extras.getParcelable<Bitmap>(Notification.EXTRA_PICTURE)!!
        // Two equal square photos side by side make a picture twice as wide as it is tall.
        assertEquals(picture.width, 2 * picture.height)
    }

    /** What the reminder of a finished processing opens; dropped runs before its work does. */
    private fun openedByProcessingReminder(dropped: () -> Unit = {}): Intent {
        // A 20 by 10 PNG stands in as the processing result file.
        val file = File(context.cacheDir, "result.png").apply {
            outputStream().use { Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // Its legacyId, sepia, is what the reboot test reads back from the opened intent.
        val template = TemplateModel(100, "sepia", 1, "Sepia", null, null, null, null, 1f, 1f, null, 0)
        val event = ProcessingResultEvent(1.0, template, Uri.fromFile(file), null, 0, null,
            ProcessingResultEvent.Metadata(Uri.parse("https://processing.example/results/7.png"), null, null, null, null, null, null))
        // Bundles the event, the template and one crop model pointing at the result file.
        // buildInputData turns this bundle into the worker's input.
        val result = ProcessingResultData(event, template, arrayOf(CropNRotateModel(ImageUriPair(Uri.fromFile(file), null, null, null))))
        val data = LocalNotificationWorker.buildInputData(context, 659457524, 1, "processing", 1, result)
        // Runs after the input is built but before the work is enqueued.
        dropped()
        WorkManager.getInstance(context).enqueue(OneTimeWorkRequest.Builder(LocalNotificationWorker::class.java).setInputData(data).build())
        val manager = shadowOf(context.getSystemService(NotificationManager::class.java))
        waitFor("the notification") { manager.getNotification(659457524) != null }
        // Returns the intent the content PendingIntent would start.
        return shadowOf(manager.getNotification(659457524).contentIntent).savedIntent
    }

    @Test
    fun aProcessingReminderOpensTheResult() {
        val open = openedByProcessingReminder()
        assertEquals(ResultActivity::class.java.name, open.component!!.className)
        // The result screen is opened with the from_foreground_notification flag set.
        assertEquals(true, open.getBooleanExtra("from_foreground_notification", false))
    }

    @Test
    fun aProcessingReminderRunAfterARebootStillOpensItsResult() {
        // a reboot takes the pending intent made with the input, not the work
        val open = openedByProcessingReminder {
            // FLAG_NO_CREATE looks up the existing PendingIntent for this id and the clean result
            // intent without making one. Cancelling it forces the worker to rebuild what it opens
            // from its input data alone.
            PendingIntent.getActivity(context, 659457524, ResultActivity.getCleanIntent(context), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE).cancel()
        }
        // The template survives the round trip through the input data.
        assertEquals("sepia", open.getParcelableExtra<ProcessingResultEvent>(ProcessingResultEvent.EXTRA)!!.template!!.legacyId)
    }
}
