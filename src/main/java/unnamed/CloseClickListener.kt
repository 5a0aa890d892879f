package unnamed

import android.view.View
import com.norvenia.photolab.activities.WebBannerActivity

/** The banner screen's error panel: close. */
class CloseClickListener(private val activity: WebBannerActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.openChooserOrFinish()
    }
}
