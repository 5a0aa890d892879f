package unnamed

import android.content.DialogInterface
import com.norvenia.photolab.activities.NewPhotoChooserActivity
import com.norvenia.stickers.utils.UtilsCommon

/** Once the web tutorial is closed, its help button comes back to open it again. */
class DialogDismissListener(private val activity: NewPhotoChooserActivity) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        if (!UtilsCommon.isDead(activity)) activity.setHelpVisible(true)
    }
}
