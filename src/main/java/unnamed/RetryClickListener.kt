package unnamed

import android.view.View
import androidx.loader.app.LoaderManager
import com.norvenia.photolab.activities.WebBannerActivity

/** The banner screen's error panel: retry hides the panel and loads the placement again. */
class RetryClickListener(private val activity: WebBannerActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.errorContainer.visibility = View.GONE
        LoaderManager.getInstance(activity).destroyLoader(1513137171)
        activity.initLoader()
    }
}
