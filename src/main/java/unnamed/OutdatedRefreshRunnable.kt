package unnamed

import com.norvenia.photolab.activities.NewPhotoChooserActivity
import com.norvenia.photolab.db.HistorySource
import com.norvenia.stickers.utils.UtilsCommon

/** An outdated composition, once refreshed, is written to the history that onCreate skipped. */
class OutdatedRefreshRunnable(private val activity: NewPhotoChooserActivity) : Runnable {
    override fun run() {
        if (!UtilsCommon.isDead(activity)) HistorySource.putAsync(activity, activity.template!!)
    }
}
