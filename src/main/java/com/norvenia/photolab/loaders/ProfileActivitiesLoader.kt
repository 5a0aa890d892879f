package com.norvenia.photolab.loaders

import android.net.Uri
import com.norvenia.photolab.utils.Utils

/** The signed-in user's activity list; a change of the feeds is notified on its Uri. */
class ProfileActivitiesLoader {
    companion object {
        @JvmField
        val activitiesUri: Uri = Utils.buildUri("activities")
    }
}
