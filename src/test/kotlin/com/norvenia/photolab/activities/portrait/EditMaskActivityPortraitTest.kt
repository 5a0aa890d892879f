package com.norvenia.photolab.activities.portrait

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import com.norvenia.photo.opeapi.retrofit.Mask
import com.norvenia.photolab.fragments.EditMaskFragment
import com.norvenia.photolab.models.CropNRotateModel
import com.norvenia.photolab.models.EditableMask
import com.norvenia.photolab.models.ImageUriPair
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EditMaskActivityPortraitTest {

    @Test
    fun editorShowsThePageMaskAndClosingReturnsIt() {
        val model = CropNRotateModel(ImageUriPair(Uri.parse("https://img.test/photo.jpg"), null, null, null))
        // The extras EditMaskEventProcessor puts for editMask?func=cb&src[0]=...&mask[0]=...
        val masks = arrayListOf(EditableMask(Mask(0, "body", "https://img.test/mask.png"), model))
        val intent = Intent().putParcelableArrayListExtra(EditableMask.EXTRA, masks)
        val activity = Robolectric.buildActivity(EditMaskActivityPortrait::class.java, intent).setup().visible().get()
        val fragment = activity.supportFragmentManager.findFragmentById(android.R.id.content) as EditMaskFragment
        val shown = (0 until fragment.layers.childCount).map { fragment.layers.getChildAt(it).contentDescription }
        assertEquals(listOf("https://img.test/photo.jpg", "https://img.test/mask.png"), shown)

        fragment.stickersView.zoom = 2f
        fragment.stickersView.zoomChangeListener.onZoomChanged(2f)
        assertEquals(View.VISIBLE, fragment.zoomHint.visibility)
        assertEquals(2f, fragment.layers.scaleX)

        activity.finish()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val result = shadowOf(activity).resultIntent.getParcelableArrayListExtra<EditableMask>(EditableMask.EXTRA)!!
        assertEquals("https://img.test/mask.png", result[0].mask.mask)
    }
}
