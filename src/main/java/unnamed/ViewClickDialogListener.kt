/*
 * Forwards each dialog button click to a View click listener with a null view, without passing on
 * which button was pressed.
 */
package unnamed

import android.content.DialogInterface
import android.view.View

class ViewClickDialogListener(
    val clickListener: View.OnClickListener
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        clickListener.onClick(null)
    }
}
