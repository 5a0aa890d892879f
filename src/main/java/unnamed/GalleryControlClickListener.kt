package unnamed

import android.view.View
import com.norvenia.photolab.activities.NewPhotoChooserActivity
import com.norvenia.stickers.utils.UtilsCommon

/** From the camera without permission, the gallery control switches to the gallery. */
class GalleryControlClickListener(private val activity: NewPhotoChooserActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        if (!UtilsCommon.isDead(activity)) activity.openGallery()
    }
}
