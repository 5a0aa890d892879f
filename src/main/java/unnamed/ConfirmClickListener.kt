package unnamed

import android.view.View
import android.widget.ProgressBar
import androidx.lifecycle.lifecycleScope
import com.norvenia.photolab.fragments.EditComboDialogFragment
import kotlinx.coroutines.launch

/**
 * The edit-combo dialog's confirm: the buttons are disabled, the progress shows, and the combo is
 * built on the activity's scope, so a job still running when the dialog goes is left running.
 */
class ConfirmClickListener(
    private val fragment: EditComboDialogFragment,
    private val confirmBtn: View,
    private val cancelBtn: View,
    private val progress: ProgressBar
) : View.OnClickListener {

    override fun onClick(v: View) {
        confirmBtn.isEnabled = false
        cancelBtn.isEnabled = false
        progress.visibility = View.VISIBLE
        fragment.constructorJob = fragment.requireActivity().lifecycleScope.launch { fragment.editCombo() }
    }
}
