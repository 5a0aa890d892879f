package unnamed

import com.norvenia.photolab.fragments.WebTabFragment
import com.norvenia.photolab.utils.KtUtils

/** Hands the web tab's page its deep link params: F(params). */
class DeepLinkCallback(
    private val fragment: WebTabFragment,
    private val func: String
) : KtUtils.OnPostExecute<String> {
    override fun onPostExecute(value: String) {
        fragment.jsController?.flushScripts("$func($value)")
    }
}
