// Stands in for MainActivity (the launcher, step 9, extending MainBaseActivity.kt, which is on the
// left-out list until the classes it needs exist): the member that the effect lists read. This
// file goes when step 9 writes MainActivity.
package com.norvenia.photolab.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.norvenia.photolab.client.CompositionAPI
import com.norvenia.photolab.fragments.FeedFragment

open class MainActivity : ToolbarActivity() {
    /** Whether the main screen's web banner has stopped (views are flushed on pause only then). */
    @JvmField
    var mWebBannerStopped: Boolean = false

    /** The profile of a user, from a feed. */
    open fun openProfile(user: CompositionAPI.User, view: View?) {
        UserProfileActivity.start(this, this, user, FeedFragment.FeedType.USER)
    }

    /** The search over the main screen (MainBaseActivity.showSearch). */
    open fun openSearch(show: Boolean, animate: Boolean) {
    }

    companion object {
        /** The main screen on the tab with the id. */
        @JvmStatic
        fun buildIntent(context: Context, tabId: Int, extras: Bundle?): Intent =
            Intent(context, MainActivity::class.java).putExtra("tab_id", tabId).apply { extras?.let { putExtras(it) } }
    }
}
