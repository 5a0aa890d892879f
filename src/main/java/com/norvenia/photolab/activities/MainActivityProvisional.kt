// Stands in for MainActivity (the launcher, step 9, extending MainBaseActivity.kt, which is on the
// left-out list until the classes it needs exist): the member that the effect lists read. This
// file goes when step 9 writes MainActivity.
package com.norvenia.photolab.activities

open class MainActivity : ToolbarActivity() {
    /** Whether the main screen's web banner has stopped (views are flushed on pause only then). */
    @JvmField
    var mWebBannerStopped: Boolean = false
}
