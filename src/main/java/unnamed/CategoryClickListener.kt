/*
 * On a chip tap, opens the category screen for the category the chooser has loaded, passing the
 * intent through the chooser's own preparation.
 */
package unnamed

import android.view.View
import com.norvenia.photolab.activities.CategoryActivity
import com.norvenia.photolab.activities.NewPhotoChooserActivity
import com.norvenia.stickers.utils.UtilsCommon

/** A tap on the chooser's category chip opens the category's effects. */
class CategoryClickListener(private val activity: NewPhotoChooserActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        // Nothing happens until a category has been loaded.
        val category = activity.mCategoryModel ?: return
        // Skipped while the chooser is dead or already starting an activity.
        if (UtilsCommon.isDead(activity) || activity.isActivityStarting()) return
        activity.startActivity(activity.prepareIntent(CategoryActivity.createIntent(activity, category)))
    }
}
