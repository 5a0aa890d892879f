/*
 * Resolves the clicked holder's flat position through the group adapter to the item within its
 * group, then acts by the item's type.
 */
package unnamed

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.norvenia.photolab.activities.NewPhotoChooserActivity
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter
import com.norvenia.photolab.adapters.OnItemClickListener
import com.norvenia.photolab.fragments.FxSearchFragment
import com.norvenia.photolab.models.SearchFilterModel
import com.norvenia.photolab.models.SearchResultModel
import com.norvenia.stickers.utils.UtilsCommon

/** A row of the effect search: a suggested filter narrows the search, a found effect opens the photo chooser. */
class ResultClickListener(private val fragment: FxSearchFragment, private val context: Context) : OnItemClickListener {
    override fun onItemClick(holder: RecyclerView.ViewHolder, view: View) {
        if (UtilsCommon.isDead(fragment)) return
        // Holders bound by any other adapter, and positions the adapter cannot place in a group,
        // end the click silently.
        val adapter = holder.bindingAdapter as? GroupRecyclerViewAdapter ?: return
        val info = adapter.getPositionInfo(holder.bindingAdapterPosition) ?: return
        // Items of any other type match no branch, and the click does nothing.
        when (val item = info.groupAdapter.getItem(info.positionInGroup)) {
            is SearchFilterModel -> fragment.showFilter(item)
            is SearchResultModel -> fragment.startActivity(NewPhotoChooserActivity.createIntent(context, item.templateModel))
        }
    }
}
