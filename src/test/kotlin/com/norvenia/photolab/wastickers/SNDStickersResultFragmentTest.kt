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
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SNDStickersResultFragmentTest {

    @Test
    fun processingResultListsStickersAndATapSendsOne() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = SNDStickersResultFragment.newInstance(8.5)
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        assertTrue(fragment.isProcessing())
        val stickers = (1..2).map { i ->
            File(activity.cacheDir, "sticker$i.png").also {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it.outputStream())
            }
        }

        val metadata = ProcessingResultEvent.Metadata(null, null, null, null, null, ArrayList(stickers.map { Uri.fromFile(it) }), null)
        EventBus.getDefault().post(ProcessingResultEvent(8.5, null, Uri.fromFile(stickers[0]), null, 0, null, metadata))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(fragment.isProcessing())
        val list = fragment.recyclerView
        list.measure(0, 0)
        list.layout(0, 0, 480, 800)
        assertEquals(2, list.adapter!!.itemCount)

        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()

        val chooser = shadowOf(activity).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("content://com.informe.halloween.fileprovider/cache/sticker2.png",
            send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
        assertEquals(SNDStickersResultFragment.TAG, send.getStringExtra(SNDStickerSender.EXTRA_PACK))
        assertTrue(fragment.isProcessing())
    }
}
