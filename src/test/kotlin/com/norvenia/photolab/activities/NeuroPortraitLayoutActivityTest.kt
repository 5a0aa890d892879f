package com.norvenia.photolab.activities

import android.content.Intent
import android.net.Uri
import androidx.recyclerview.widget.RecyclerView
import com.norvenia.photolab.fragments.NeuroPortraitLayoutViewFragment
import com.norvenia.photolab.models.CropNRotateModel
import com.norvenia.photolab.models.ImageUriPair
import com.norvenia.stickers.controls.MutableClipImageStickerDrawable
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class NeuroPortraitLayoutActivityTest {

    @Test
    fun portraitIsPlacedAsTheChosenLayoutSays() {
        val result = Uri.parse("https://img.test/portrait.jpg")
        val intent = Intent(RuntimeEnvironment.getApplication(), NeuroPortraitLayoutActivity::class.java)
            .putExtra(CropNRotateModel::class.java.name, CropNRotateModel(ImageUriPair(result, null, null, null)))
            .putExtra("neuro_layouts", """[{"id":1,"angle":0,"draggable":true,"rangeFrom":40},{"id":2,"angle":90}]""")
        val activity = Robolectric.buildActivity(NeuroPortraitLayoutActivity::class.java, intent).setup().visible().get()
        val fragment = activity.supportFragmentManager.fragments[0] as NeuroPortraitLayoutViewFragment
        val sticker = fragment.stickersView.focusedSticker as MutableClipImageStickerDrawable
        assertEquals(result, sticker.imageUri)
        assertEquals(0f, sticker.angle)
        assertEquals(true, fragment.mHandTutorialShowed)

        val carousel = findCarousel(activity.window.decorView)!!
        carousel.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(90f, fragment.stickersView.focusedSticker.angle)
        assertEquals(1, fragment.stickersView.stickers.size)
    }

    private fun findCarousel(v: android.view.View): RecyclerView? = when (v) {
        is RecyclerView -> v
        is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findCarousel(v.getChildAt(it)) }
        else -> null
    }
}
