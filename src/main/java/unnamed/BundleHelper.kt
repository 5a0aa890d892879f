package unnamed

import android.os.Bundle

/** Arguments of the main screen's pages. */
object BundleHelper {
    /** Whether the page is asked to reload its content once shown (argument "refresh"). */
    @JvmStatic
    fun shouldRefresh(args: Bundle?): Boolean = args?.getBoolean("refresh") == true
}
