package unnamed

import com.norvenia.photolab.activities.NewPhotoChooserActivity
import com.norvenia.photolab.db.DbHelper
import com.norvenia.photolab.models.CategoryModel

/** Loads the category the effect belongs to, the main one (mainCategoryId) first. */
class CategoryLoaderFactory(
    private val activity: NewPhotoChooserActivity,
    private val mainCategoryId: Int?
) : () -> CategoryModel? {
    private val context = activity.applicationContext
    private val templateId = activity.template!!.id.toInt()

    override fun invoke(): CategoryModel? = DbHelper.getInstance(context).getGroup(templateId, mainCategoryId)
}
