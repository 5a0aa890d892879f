/*
 * Toasts the force-expire result: the failure's localized message, or the fixed confirmation when
 * there was no failure or the failure had no message.
 */
package unnamed

import android.content.Context
import com.norvenia.photolab.fragments.EasterEggDialogFragment
import com.norvenia.photolab.utils.KtUtils

class ForceExpireCallback(private val context: Context) : KtUtils.OnPostExecute<Throwable?> {
    override fun onPostExecute(value: Throwable?) {
        EasterEggDialogFragment.showToast(context, value?.localizedMessage ?: "Uploaded images expired")
    }
}
