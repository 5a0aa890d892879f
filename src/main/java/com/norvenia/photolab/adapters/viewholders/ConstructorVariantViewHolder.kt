/*
 * Wraps an inflated variant item whose root view must be a ForegroundImageView, and forwards
 * clicks on that view to an optional listener together with this holder. The listener is set from
 * outside and dropped again in onRecycled, so a reused holder does not report clicks to a listener
 * set for an earlier bind.
 */
package com.norvenia.photolab.adapters.viewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.informe.halloween.R
import com.norvenia.photolab.adapters.OnItemClickListener
import com.norvenia.photolab.controls.ForegroundImageView
import com.norvenia.stickers.adapters.RecycledView

class ConstructorVariantViewHolder(
    layoutInflater: LayoutInflater, parent: ViewGroup
) : RecyclerView.ViewHolder(
    layoutInflater.inflate(R.layout.item_constructor_variant, parent, false)
), RecycledView, View.OnClickListener {

    /**
     * Shadows the base itemView with a typed reference; the cast throws at construction if the
     * item layout's root is not a ForegroundImageView.
     */
    @JvmField
    val itemView: ForegroundImageView = super.itemView as ForegroundImageView

    @JvmField
    var onItemClickListener: OnItemClickListener? = null

    init {
        itemView.setOnClickListener(this)
    }

    override fun onRecycled() {
        onItemClickListener = null
    }

    override fun onClick(v: View) {
        // Reading the field once means the null check and the call use the same listener.
        val listener = onItemClickListener
        listener?.onItemClick(this, v)
    }

    companion object {
        const val TYPE_DEFAULT = 0
    }
}
