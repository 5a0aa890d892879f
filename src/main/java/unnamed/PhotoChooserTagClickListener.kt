/*
 * Turns a click on a tag item into a tag search in the photo chooser. The clicked TextView's text
 * becomes the tag, a tag-clicked analytics event is sent with source "list", and the fragment is
 * told the tag was selected.
 */
package unnamed

import android.view.View
import android.widget.TextView
import com.norvenia.photolab.adapters.groups.PhotoChooserWebTagAdapter
import com.norvenia.photolab.fragments.PhotoChooserWebTagClickHandler
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.stickers.utils.UtilsCommon

/**
 * Tag list item click handler
 */
class PhotoChooserTagClickListener(
        private val tagAdapter: PhotoChooserWebTagAdapter
) : View.OnClickListener {
    override fun onClick(v: View) {
        val onTagClickListener = tagAdapter.onTagClickListener ?: return
        // The view must be a TextView and the adapter's listener a PhotoChooserWebTagClickHandler,
        // or these casts throw.
        val tag = (v as TextView).text.toString()
        (onTagClickListener as PhotoChooserWebTagClickHandler).run {
            // Clicks are ignored while the fragment is dead or busy.
            if (!UtilsCommon.isDead(photoChooserFragment) && !photoChooserFragment.isBusy()) {
                val context = photoChooserFragment.requireContext()
                photoChooserFragment.searchSource = "list"
                AnalyticsEvent.tagClicked(
                    context,
                    tag,
                    "list",
                    photoChooserFragment.mTab
                )
                photoChooserFragment.onTagSelected(tag)
            }
        }
    }

}
