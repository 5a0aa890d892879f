/*
 * Forwards DiffUtil updates computed for one group adapter to the RecyclerView. When the adapter
 * sits inside a GroupRecyclerViewAdapter, group-local positions are translated with
 * getPositionInfo into positions of the combined adapter. If a translation returns null, the whole
 * data set is reported changed. Without a parent, the adapter's own notify methods receive the
 * positions unchanged. Inserts always go to insertGroups.
 */
package com.norvenia.photolab.diffutil

import androidx.recyclerview.widget.ListUpdateCallback
import androidx.recyclerview.widget.RecyclerView
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter
import com.norvenia.photolab.adapters.groups.GroupAdapter

internal class GroupAdapterListUpdateCallback(private val adapter: GroupAdapter<out RecyclerView.ViewHolder?>) : ListUpdateCallback {
    override fun onInserted(position: Int, count: Int) {
        adapter.insertGroups(position, count)
    }

    override fun onRemoved(position: Int, count: Int) {
        val grh: GroupRecyclerViewAdapter? = adapter.groupRecyclerViewAdapter
        if (grh != null) {
            // Only the start position is translated and the count is passed unchanged. For
            // example, if getPositionInfo returns 12 for group position 2, removing three items
            // notifies parent positions 12 through 14.
            val positionInfo: GroupRecyclerViewAdapter.PositionInfo? = grh.getPositionInfo(adapter, position)
            if (positionInfo != null) {
                grh.notifyItemRangeRemoved(positionInfo.position, count)
            } else {
                grh.notifyDataSetChanged()
            }
        } else {
            adapter.notifyItemRangeRemoved(position, count)
        }
    }

    override fun onMoved(fromPosition: Int, toPosition: Int) {
        val grh: GroupRecyclerViewAdapter? = adapter.groupRecyclerViewAdapter
        if (grh != null) {
            val fromPositionInfo: GroupRecyclerViewAdapter.PositionInfo? = grh.getPositionInfo(adapter, fromPosition)
            val toPositionInfo: GroupRecyclerViewAdapter.PositionInfo? = grh.getPositionInfo(adapter, toPosition)
            // Both ends must translate. If either is unknown, a full refresh replaces the single
            // move notification.
            if (fromPositionInfo != null && toPositionInfo != null) {
                grh.notifyItemMoved(fromPositionInfo.position, toPositionInfo.position)
            } else {
                grh.notifyDataSetChanged()
            }
        } else {
            adapter.notifyItemMoved(fromPosition, toPosition)
        }
    }

    override fun onChanged(position: Int, count: Int, payload: Any?) {
        val grh: GroupRecyclerViewAdapter? = adapter.groupRecyclerViewAdapter
        if (grh != null) {
            val positionInfo: GroupRecyclerViewAdapter.PositionInfo? = grh.getPositionInfo(adapter, position)
            if (positionInfo != null) {
                grh.notifyItemRangeChanged(positionInfo.position, count, payload)
            } else {
                grh.notifyDataSetChanged()
            }
        } else {
            adapter.notifyItemRangeChanged(position, count, payload)
        }
    }
}
