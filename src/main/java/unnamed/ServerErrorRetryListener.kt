package unnamed

import android.content.Context
import android.view.View
import com.norvenia.photolab.fragments.ProcessingServerErrorDialogFragment

/** The server-error dialog's retry button: logged as "retry"; the dialog goes and processing runs again. */
class ServerErrorRetryListener(
    private val fragment: ProcessingServerErrorDialogFragment,
    private val context: Context
) : View.OnClickListener {
    override fun onClick(v: View) {
        fragment.logButtonTapped(context, "retry")
        fragment.retry()
    }
}
