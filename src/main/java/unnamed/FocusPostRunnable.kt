package unnamed

import android.widget.EditText
import androidx.fragment.app.Fragment
import com.norvenia.stickers.utils.UtilsCommon

/** Posted when a field of the debug dialog gets focus; action 1 selects its whole text. */
class FocusPostRunnable(private val fragment: Fragment, private val editText: EditText, private val action: Int) : Runnable {
    override fun run() {
        if (!UtilsCommon.isDead(fragment) && action == 1) editText.selectAll()
    }
}
