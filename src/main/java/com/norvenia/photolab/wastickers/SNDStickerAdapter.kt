/*
 * Shows sticker images as one group of a grouped RecyclerView and passes taps to the listener.
 * Assigning items replaces the whole list and tells the group its previous size so it can refresh.
 * Each item carries the id of its sticker pack.
 */
package com.norvenia.photolab.wastickers

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.informe.halloween.R
import com.norvenia.photolab.adapters.OnItemClickListener
import com.norvenia.photolab.adapters.groups.GroupAdapter

/** The stickers made for messengers; a tap goes to the listener. id: the sticker pack. */
class SNDStickerAdapter(
    private val listener: OnItemClickListener
) : GroupAdapter<SNDStickerAdapter.WAStickerHolder>() {

    class Item(val uri: Uri, val id: String)

    class WAStickerHolder(val image: ImageView) : RecyclerView.ViewHolder(image)

    var items: List<Item> = emptyList()
        set(value) {
            /**
             * The old count is read before the field changes, because itemCount is derived from
             * items.
             */
            val oldCount = itemCount
            field = value
            notifyGroupChanged(oldCount)
        }

    override fun getItem(position: Int): Item? = items.getOrNull(position)

    override fun getItemCount() = items.size

    /**
     * There is only one view type, and it is the layout id itself, which onCreateViewHolder
     * inflates directly.
     */
    override fun getItemViewType(position: Int) = R.layout.wa_sticker_item

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WAStickerHolder {
        val holder = WAStickerHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false) as ImageView)
        // The click listener is set once when the holder is created, not on each bind. The holder
        // is passed along so a tap can be matched to the item it shows at that moment.
        holder.image.setOnClickListener { v: View -> listener.onItemClick(holder, v) }
        return holder
    }

    override fun onBindViewHolder(holder: WAStickerHolder, position: Int) {
        Glide.with(holder.image).load(items[position].uri).into(holder.image)
    }
}
