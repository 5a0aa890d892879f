/*
 * Turns a click into a fresh permission request by the camera preview fragment that the chooser
 * activity holds under its tag.
 */
package unnamed

import android.view.View
import com.norvenia.photolab.activities.NewPhotoChooserActivity
import com.norvenia.photolab.fragments.PhotoChooserCameraPreviewFragment
import com.norvenia.stickers.utils.UtilsCommon

/** The no-permissions view (camera mode) asks again for the camera preview's permissions. */
class EmptyViewClickListener(private val activity: NewPhotoChooserActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        if (UtilsCommon.isDead(activity)) return
        // No fragment under the tag, or one of another type, leaves the click with no effect.
        val preview = activity.supportFragmentManager.findFragmentByTag(PhotoChooserCameraPreviewFragment.TAG)
        (preview as? PhotoChooserCameraPreviewFragment)?.requestPermissions()
    }
}
