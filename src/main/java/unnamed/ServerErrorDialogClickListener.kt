/*
 * Logs an "ok" button tap through the server-error dialog fragment whenever the dialog reports a
 * click, whatever the button index.
 */
package unnamed

import android.content.Context
import android.content.DialogInterface
import com.norvenia.photolab.fragments.ProcessingServerErrorDialogFragment

class ServerErrorDialogClickListener(
    private val fragment: ProcessingServerErrorDialogFragment,
    private val context: Context
) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        fragment.logButtonTapped(context, "ok")
    }

}
