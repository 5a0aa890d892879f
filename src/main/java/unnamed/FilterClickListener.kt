package unnamed

import android.view.View
import com.norvenia.photolab.fragments.FxSearchFragment

/** A tap on the effect search's filter chip drops the filter. */
class FilterClickListener(private val fragment: FxSearchFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        fragment.showFilter(null)
    }
}
