package unnamed

import android.content.Context
import android.net.Uri
import com.norvenia.photolab.models.gson.Helper

/**
 * The query params of the deep link that opened a web tab (`photolab://tab/ID?k=v`), kept until the
 * tab's page asks for them (`getDeeplinkParams`); `clear` forgets them once read. Answers a JSON object.
 */
class DeepLinkParamsTask(
    private val context: Context,
    private val tabId: Int,
    private val clear: Boolean
) : () -> String {

    override fun invoke(): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val params = prefs.getString(tabId.toString(), null) ?: "{}"
        if (clear) prefs.edit().remove(tabId.toString()).apply()
        return params
    }

    companion object {
        private const val PREFS = "deeplink_params"

        @JvmStatic
        fun save(context: Context, tabId: Int, uri: Uri) {
            val params = uri.queryParameterNames.associateWith { uri.getQueryParameter(it) }
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(tabId.toString(), Helper.getGson().toJson(params)).apply()
        }
    }
}
