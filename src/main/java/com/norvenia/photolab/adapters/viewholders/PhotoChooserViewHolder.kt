/*
 * Holds one image cell of a photo chooser list, built either from a given layout or from the
 * default chooser layout, with the root view doubling as the selectable view for the multi-choice
 * base class. Clicks go to an optional listener, long clicks are not consumed, and onRecycled
 * clears the listener before reuse.
 */
package com.norvenia.photolab.adapters.viewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.informe.halloween.R
import com.norvenia.photolab.adapters.MultiChoiceController
import com.norvenia.photolab.adapters.OnItemClickListener
import com.norvenia.photolab.controls.statedview.StatedView
import com.norvenia.stickers.adapters.RecycledView

class PhotoChooserViewHolder private constructor(view: View)
    : MultiChoiceController.MultiChoiceViewHolder(view, view, view as? StatedView), RecycledView {

    @JvmField
    var onItemClickListener: OnItemClickListener? = null

    /**
     * The layout must contain a view with android.R.id.icon; if it does not, assigning the null
     * lookup result to this non-null field throws.
     */
    @JvmField
    val iconView: ImageView = itemView.findViewById<ImageView>(android.R.id.icon)

    constructor(layoutInflater: LayoutInflater, parent: ViewGroup, layoutResId: Int)
    : this(layoutInflater.inflate(layoutResId, parent, false))

    constructor(layoutInflater: LayoutInflater, parent: ViewGroup)
    : this(layoutInflater, parent, R.layout.photo_chooser_image_item)

    init {
        itemView.setOnClickListener(this)
    }

    /**
     * Returning false leaves the long press unconsumed, so it is not handled as a long click.
     */
    override fun onLongClick(view: View): Boolean {
        return false
    }

    override fun onRecycled() {
        onItemClickListener = null
    }

    override fun onClick(v: View) {
        val listener = onItemClickListener
        listener?.onItemClick(this, v)
    }

}
