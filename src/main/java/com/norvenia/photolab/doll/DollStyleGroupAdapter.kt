/*
 * Binds doll style rows as plain TextViews that show the style id, and marks the row equal to
 * selectedStyleId as selected. Callers set items, selectedStyleId and listener. updateCallback
 * forwards list changes through GroupAdapterListUpdateCallback. DiffUtilCallback compares two
 * snapshots of items and selection, so only rows whose variant or selection state changed are
 * rebound.
 */
package com.norvenia.photolab.doll

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListUpdateCallback
import androidx.recyclerview.widget.RecyclerView
import com.norvenia.photolab.adapters.OnItemClickListener
import com.norvenia.photolab.adapters.groups.GroupAdapter
import com.norvenia.photolab.diffutil.GroupAdapterListUpdateCallback

/** The doll styles, one row each; the row of selectedStyleId is selected. */
class DollStyleGroupAdapter : GroupAdapter<DollStyleGroupAdapter.Holder>() {
    @JvmField
    var items: List<DollStyleResources> = emptyList()
    /**
     * -1 selects no row unless some style has the id -1.
     */
    @JvmField
    var selectedStyleId = -1
    @JvmField
    val updateCallback: ListUpdateCallback = GroupAdapterListUpdateCallback(this)
    @JvmField
    var listener: OnItemClickListener? = null

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    override fun getItem(position: Int): DollStyleResources? = items.getOrNull(position)

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(TextView(parent.context)).apply { itemView.setOnClickListener { listener?.onItemClick(this, it) } }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val style = items[position].style
        holder.text.text = style.id.toString()
        holder.text.isSelected = style.id == selectedStyleId
    }

    /** Rows are the same style by id; a row changes when it gains or loses the selection. */
    class DiffUtilCallback(
        private val oldList: List<DollStyleResources>, private val newList: List<DollStyleResources>,
        private val oldSelectedId: Int, private val newSelectedId: Int
    ) : DiffUtil.Callback() {
        override fun getOldListSize() = oldList.size
        override fun getNewListSize() = newList.size
        override fun areItemsTheSame(oldPos: Int, newPos: Int) = oldList[oldPos].style.id == newList[newPos].style.id
        override fun areContentsTheSame(oldPos: Int, newPos: Int): Boolean {
            val id = newList[newPos].style.id
            // Variants are compared by identity, not equality. Example: when the selection moves
            // from 3 to 5, row 3 gives true==false, row 5 gives false==true, and both are rebound.
            // Every other row stays unchanged while it keeps the same variant object.
            return oldList[oldPos].variant === newList[newPos].variant && (id == oldSelectedId) == (id == newSelectedId)
        }
    }
}
