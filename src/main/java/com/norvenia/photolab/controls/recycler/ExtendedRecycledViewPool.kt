/*
 * View pool that keeps up to 100 holders for one view type.
 */
package com.norvenia.photolab.controls.recycler

import androidx.recyclerview.widget.RecyclerView
import com.informe.halloween.R

class ExtendedRecycledViewPool : RecyclerView.RecycledViewPool() {
    init {
        // Applies only if adapters return this layout id as the view type.
        setMaxRecycledViews(R.layout.photo_chooser_image_item, 100)
    }

    override fun putRecycledView(scrap: RecyclerView.ViewHolder) {
        super.putRecycledView(scrap)
    }
}
