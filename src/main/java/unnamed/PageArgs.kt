package unnamed

import android.os.Bundle

/** Arguments of a pager's pages. */
object PageArgs {
    const val SELECTED = "selected"

    /** Whether the page was created as the selected one. */
    @JvmStatic
    fun isSelected(args: Bundle?): Boolean = args?.getBoolean(SELECTED) == true
}
