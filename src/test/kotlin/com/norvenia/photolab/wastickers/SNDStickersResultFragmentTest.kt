/*
 * Drives SNDStickersResultFragment for session 8.5. The fragment starts in processing state. A
 * ProcessingResultEvent posted to EventBus carries the sticker URIs in its metadata, and the
 * fragment lists them in its RecyclerView. Tapping one starts a chooser wrapping ACTION_SEND with
 * the sticker's file-provider URI and the fragment's pack tag. The fragment then goes back to
 * processing.
 */
package com.norvenia.photolab.wastickers

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.wastickers.fragments.SNDStickersResultFragment
import java.io.File
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SNDStickersResultFragmentTest {
    /**
     * Attaches the fragment, posts a result for its session and lays out the list so view holders
     * exist.
     */
    private fun showResult(vararg images: Uri): Pair<FragmentActivity, SNDStickersResultFragment> {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = SNDStickersResultFragment.newInstance(8.5)
        // commitNow attaches the fragment synchronously, so its state can be checked straight
        // away.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        assertTrue(fragment.isProcessing())
        val metadata = ProcessingResultEvent.Metadata(null, null, null, null, null, arrayListOf(*images), null)
        // The event carries the fragment's session 8.5, with the first image as its main URI.
        EventBus.getDefault().post(ProcessingResultEvent(8.5, null, images[0], null, 0, null, metadata))
        // Idling runs any main-thread work the event causes before the list is measured.
        shadowOf(Looper.getMainLooper()).idle()
        // Without measure and layout, no view holders are bound and
        // findViewHolderForAdapterPosition returns null.
        fragment.recyclerView.measure(0, 0)
        fragment.recyclerView.layout(0, 0, 480, 800)
        return activity to fragment
    }

    @Test
    fun processingResultListsStickersAndATapSendsOne() {
        // Two 8 by 8 PNGs in the cache dir serve as stickers.
        val stickers = (1..2).map { i ->
            File(RuntimeEnvironment.getApplication().cacheDir, "sticker$i.png").also {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it.outputStream())
            }
        }
        val (activity, fragment) = showResult(*stickers.map { Uri.fromFile(it) }.toTypedArray())
        assertFalse(fragment.isProcessing())
        val list = fragment.recyclerView
        assertEquals(2, list.adapter!!.itemCount)

        // Taps the second sticker.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()

        val chooser = shadowOf(activity).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The cache file is shared through the file provider, so the stream is a content URI under
        // its cache path.
        assertEquals("content://com.informe.halloween.fileprovider/cache/sticker2.png",
            send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
        assertEquals(SNDStickersResultFragment.TAG, send.getStringExtra(SNDStickerSender.EXTRA_PACK))
        // After sending, the fragment is in processing state again.
        assertTrue(fragment.isProcessing())
    }
}
