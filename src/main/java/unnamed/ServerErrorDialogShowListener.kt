/*
 * Once the dialog is shown, attaches ServerErrorRetryListener to its neutral button, if there is
 * one.
 */
package unnamed

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.norvenia.photolab.fragments.ProcessingServerErrorDialogFragment

class ServerErrorDialogShowListener(
    private val dialog: AlertDialog,
    private val fragment: ProcessingServerErrorDialogFragment,
    private val context: Context
) : DialogInterface.OnShowListener {

    override fun onShow(di: DialogInterface) {
        // Setting the Button's own listener replaces AlertDialog's handler, so the dialog no
        // longer dismisses itself on that tap.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
            ?.setOnClickListener(ServerErrorRetryListener(fragment, context))
    }

}
