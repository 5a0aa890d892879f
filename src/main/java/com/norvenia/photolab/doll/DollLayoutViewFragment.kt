/*
 * Shows the finished doll layout as one image sticker in a CollageView built in code. When the
 * view is created, the fragment reads the activity-scoped DollViewModel's current state once,
 * without observing it. If the state holds a DollLayoutResources, the processed image file is
 * decoded into a sticker covering the whole collage.
 */
package com.norvenia.photolab.doll

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.norvenia.stickers.controls.CollageView
import com.norvenia.stickers.controls.ImageStickerDrawable

/** The processed doll layout of the view model's state, filling the collage. */
class DollLayoutViewFragment : Fragment() {
    @JvmField
    var collageView: CollageView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        CollageView(requireContext()).also { collageView = it }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Leaves the collage empty when the state is loading, is an error or has no layout result.
        val result = ViewModelProvider(requireActivity())[DollViewModel::class.java].resourcesState.value?.result as? DollLayoutResources ?: return
        val collage = collageView!!
        collage.imageUri = result.resultEvent.resultUri
        val data = Bundle().apply {
            putParcelable("image_uri", collage.imageUri)
            // The rect is in fractions of the collage: 0,0 to 1,1 spans all of it.
            putFloatArray("rect", floatArrayOf(0f, 0f, 1f, 1f))
        }
        collage.addSticker(ImageStickerDrawable(requireContext(), data) { uri, _, callback ->
            callback.onBitmapLoaded(uri, BitmapFactory.decodeFile(uri.path))
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so the fragment holds no reference to the destroyed view.
        collageView = null
    }

    companion object {
        const val TAG = "DollLayoutViewFragment"
    }
}
