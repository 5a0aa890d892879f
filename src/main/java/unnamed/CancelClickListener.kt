/*
 * Dismisses the dialog fragment it holds when clicked.
 */
package unnamed

import android.view.View
import com.norvenia.photolab.fragments.EditComboDialogFragment

/** The edit-combo dialog's cancel: closes it. */
class CancelClickListener(private val fragment: EditComboDialogFragment) : View.OnClickListener {

    override fun onClick(v: View) {
        // State loss is allowed, so a tap that comes after the state is saved still closes the
        // dialog without throwing.
        fragment.dismissAllowingStateLoss()
    }
}
