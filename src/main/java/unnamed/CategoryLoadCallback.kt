package unnamed

import com.norvenia.photolab.activities.NewPhotoChooserActivity
import com.norvenia.photolab.models.CategoryModel
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.stickers.utils.UtilsCommon

/** The effect's category, once loaded, is kept and shown as the chooser's chip. */
class CategoryLoadCallback(private val activity: NewPhotoChooserActivity) : KtUtils.OnPostExecute<CategoryModel?> {
    override fun onPostExecute(value: CategoryModel?) {
        if (UtilsCommon.isDead(activity)) return
        activity.mCategoryModel = value
        activity.showCategory()
    }
}
