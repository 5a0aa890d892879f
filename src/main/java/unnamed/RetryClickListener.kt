package unnamed

import android.view.View
import androidx.loader.app.LoaderManager
import com.norvenia.photolab.activities.WebBannerActivity
import com.norvenia.photolab.fragments.WebTabFragment

/**
 * Retry on a page's error view: the banner screen hides its panel and loads the placement again;
 * the web tab loads its page again.
 */
class RetryClickListener private constructor(
    private val activity: WebBannerActivity?,
    private val fragment: WebTabFragment?
) : View.OnClickListener {

    constructor(activity: WebBannerActivity) : this(activity, null)

    constructor(fragment: WebTabFragment) : this(null, fragment)

    override fun onClick(v: View) {
        fragment?.refreshContent()
        if (activity != null) {
            activity.errorContainer.visibility = View.GONE
            LoaderManager.getInstance(activity).destroyLoader(1513137171)
            activity.initLoader()
        }
    }
}
