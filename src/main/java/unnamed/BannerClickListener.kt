/*
 * Opens a web banner screen for a fixed placement on each click. It does nothing once the hosting
 * BaseActivity is finishing or destroyed.
 */
package unnamed

import android.view.View
import com.norvenia.photolab.activities.BaseActivity
import com.norvenia.photolab.activities.WebBannerActivity
import com.norvenia.photolab.models.Banner

class BannerClickListener(
    private val baseActivity: BaseActivity,
    private val placement: String
) : View.OnClickListener{

    override fun onClick(v: View) {
        if (baseActivity.isFinishingOrDestroyed()) return
        val banner = Banner(placement, baseActivity)
        baseActivity.startActivity(
            WebBannerActivity.createIntent(baseActivity, banner, true)
        )
    }

}
