/*
 * Tests the SticksCollection sticker picker and RemoteStickerCollectionLoader against the local
 * sticker host. The Application is replaced by MarketApp, which implements StickerMarket, so the
 * paid group's store intent can be checked. The picker test opens a paid group, then picks
 * stickers up to the limit set by the occupied count, and applies. The loader test runs twice and
 * checks which files are fetched again by ETag, and the StickLoadProgressEvent values posted
 * through EventBus.
 */
package com.norvenia.stickers.activity

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.widget.TextView
import androidx.loader.app.LoaderManager
import androidx.recyclerview.widget.RecyclerView
import com.norvenia.photolab.community.Social
import com.norvenia.stickers.R
import com.norvenia.stickers.events.StickLoadProgressEvent
import com.norvenia.stickers.fragments.StickersFragment
import com.norvenia.stickers.loaders.RemoteStickerCollectionLoader
import com.norvenia.stickers.utils.ETagHelper
import com.norvenia.stickers.utils.StickerMarket
import com.norvenia.stickers.utils.UriHelper
import localserver.StickerHost
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import com.norvenia.photolab.community.waitFor

@RunWith(RobolectricTestRunner::class)
@Config(application = SticksCollectionTest.MarketApp::class)
class SticksCollectionTest {

    /** The app's Application opens sticker pack apps in the store. */
    class MarketApp : Application(), StickerMarket {
        /**
         * Builds the store URL from the given app id.
         */
        override fun getMarketIntent(context: Context, appId: String) =
            Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appId"))
    }

    private val context get() = RuntimeEnvironment.getApplication()
    @get:Rule
    val social = Social()
    private val server get() = social.server

    /**
     * Lays the list out so the holder exists, clicks it, then idles the main looper so work posted
     * by the click runs.
     */
    private fun RecyclerView.click(position: Int) {
        measure(0, 0)
        layout(0, 0, 480, 800)
        findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun picksSyncedStickersUpToTheLimitAndSendsPaidGroupsToTheMarket() {
        val intent = Intent(context, SticksCollection::class.java).putExtra("EXTRA_OCCUPIED_COUNT", 4)
        val activity = Robolectric.buildActivity(SticksCollection::class.java, intent).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.content_frame) as StickersFragment
        // Waits until both groups are known and the first has loaded.
        waitFor { fragment.groups.size == 2 && fragment.groups[0].isLoaded }
        val groups = activity.findViewById<RecyclerView>(R.id.groups_list)
        groups.measure(0, 0)
        groups.layout(0, 0, 480, 800)
        // Position 1 is the Party group.
        assertEquals("Party", (groups.findViewHolderForAdapterPosition(1)!!.itemView as TextView).text)

        // Tapping Party opens the store for its pack app, and the loader with id 1003 is not
        // started.
        groups.click(1)
        assertEquals("market://details?id=com.norvenia.stickers_group.party",
            shadowOf(activity).nextStartedActivity.dataString)
        assertNull(LoaderManager.getInstance(activity).getLoader<Any>(1003))

        // Opens the first group, whose stickers are the Cats files.
        groups.click(0)
        val stickers = activity.findViewById<RecyclerView>(R.id.stickers_list)
        // 5 stickers fit a picture, plus one; 4 are taken, so 2 can be picked
        for (i in 0..2) stickers.click(i)
        // The third pick goes past the limit and shows the stickers_limit toast.
        assertEquals(context.getString(R.string.stickers_limit), ShadowToast.getTextOfLatestToast())
        // The apply button is the menu item's action view.
        activity.toolbar.menu.findItem(R.id.button_apply).actionView!!.performClick()

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The result lists the first two picks in the order they were tapped.
        assertEquals(listOf(StickerHost.fileUrl("Cats/1.png"), StickerHost.fileUrl("Cats/2.png")),
            shadowOf(activity).resultIntent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.map { it.toString() })
    }

    /**
     * Records progress events as current/max. The list is synchronized because EventBus by default
     * delivers on whichever thread posts the event.
     */
    class Progress {
        val events: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

        @Subscribe
        fun on(event: StickLoadProgressEvent) {
            events += "${event.current}/${event.max}"
        }
    }

    @Test
    fun downloadFetchesOnlyFilesWhoseETagDiffersFromTheLocalMd5() {
        val uris = arrayListOf(Uri.parse(StickerHost.fileUrl("Party/1.png")), Uri.parse(StickerHost.fileUrl("Party/2.png")))
        val args = Bundle().apply { putParcelableArrayList("load_uris", uris) }
        val progress = Progress().also { EventBus.getDefault().register(it) }
        // Starts a fresh loader with listener id 1003 and waits for its result.
        fun load(): RemoteStickerCollectionLoader.Result {
            var result: Any? = null
            RemoteStickerCollectionLoader(context, args).apply { registerListener(1003) { _, data -> result = data } }.startLoading()
            waitFor { result != null }
            return result as RemoteStickerCollectionLoader.Result
        }
        // Paths of every request for a sticker file, in the order they arrived.
        fun fileGets() = server.received().filter { it.path.startsWith("/files/") }.map { it.path }

        assertNull(load().error)
        // Progress as recorded for a first load into an empty cache.
        assertEquals(listOf("0/2", "1/2", "1/2", "2/2"), progress.events)
        // Changes Party/2.png on the host, so its ETag no longer matches the cached copy.
        server.host<StickerHost>(StickerHost.NAME).setFile("Party/2.png", 99)
        // Requests made so far are skipped, so only the second load's requests are compared.
        val before = fileGets().size
        // MD5 of the cached copy before the second load.
        val oldMd5 = ETagHelper.getMd5(UriHelper.getCacheFile(context, uris[1]))
        progress.events.clear()

        assertNull(load().error)
        // Unregistered so later tests don't feed this subscriber.
        EventBus.getDefault().unregister(progress)

        // each cached file is probed for its ETag; only the changed one is fetched again
        assertEquals(listOf("/files/Party/1.png", "/files/Party/2.png", "/files/Party/2.png"), fileGets().drop(before))
        assertEquals(listOf("0/2", "1/2", "2/2"), progress.events)
        // The changed file was written to the cache again.
        assertTrue(oldMd5 != ETagHelper.getMd5(UriHelper.getCacheFile(context, uris[1])))
    }
}
