package unnamed

import android.view.View
import androidx.lifecycle.Observer
import com.norvenia.photolab.fragments.WebTabFragment

/** The web tab, back online while it shows its error view, loads its page again. */
class ConnectionChangeCallback(private val fragment: WebTabFragment) : Observer<Boolean> {
    override fun onChanged(value: Boolean) {
        if (value && fragment.errorContainer?.visibility == View.VISIBLE) {
            fragment.refreshContent()
        }
    }
}
