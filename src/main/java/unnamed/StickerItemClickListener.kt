/*
 * Handles taps on sticker rows in a results list. It resolves the tapped flat adapter position
 * through the grouped adapter to a sticker item, then sends the item's URI. Files with an image
 * extension are sent directly. Other URIs are sent in a coroutine bound to the fragment's
 * lifecycle. The fragment's progress indicator is shown before either send starts.
 */
package unnamed

import android.content.Context
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter
import com.norvenia.photolab.adapters.OnItemClickListener
import com.norvenia.photolab.wastickers.SNDStickerAdapter
import com.norvenia.photolab.wastickers.SNDStickerSender
import com.norvenia.photolab.wastickers.fragments.SNDStickersResultFragment
import com.norvenia.stickers.utils.UtilsCommon

class StickerItemClickListener(
    val fragment: SNDStickersResultFragment,
    val context: Context
) : OnItemClickListener {

    override fun onItemClick(holder: RecyclerView.ViewHolder, view: View) {
        // Taps on a dead fragment or on a holder that is not a sticker holder are ignored.
        if (!UtilsCommon.isDead(this.fragment) && holder is SNDStickerAdapter.WAStickerHolder) {
            val adapterPosition = holder.adapterPosition
            // -1 is RecyclerView.NO_POSITION, the value for a holder no longer bound to an item.
            // Taps are also ignored while the fragment reports processing.
            if (adapterPosition == -1 || this.fragment.isProcessing()) {
                return
            }

            // The cast tolerates only null: a non-null adapter of another type throws
            // ClassCastException.
            val adapter = this.fragment.recyclerView.adapter as GroupRecyclerViewAdapter?
            if (adapter != null) {
                // Maps the flat position to its owning group adapter and to the index within that
                // group. A null result ends the tap silently.
                val groupPosition = adapter.getPositionInfo(adapterPosition)
                if (groupPosition != null) {
                    val group = groupPosition.groupAdapter
                    if (group is SNDStickerAdapter) {
                        val item = group.getItem(groupPosition.positionInGroup)
                        if (item != null) {
                            val uri = item.uri
                            // An empty URI returns before progress is shown.
                            if (!UtilsCommon.isEmpty(uri)) {
                                val fragment = this.fragment
                                fragment.showProgress()
                                val sender = SNDStickerSender()
                                val packName = item.id
                                val imageUri = uri
                                // The choice depends only on the extension taken from the URI
                                // string.
                                if (Utils.isImage(Utils.getExtension(imageUri))) {
                                    sender.sendSticker(this.context, uri, packName)
                                } else {
                                    val context = this.context
                                    val text = "convert to jpeg " + imageUri
                                    // The coroutine is cancelled if the fragment's lifecycle is
                                    // destroyed. The fragment is passed along to the send.
                                    this.fragment.lifecycleScope.launch { sender.send(context, packName, fragment, imageUri) }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
