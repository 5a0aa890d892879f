package com.norvenia.photolab.adapters

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.norvenia.photolab.adapters.groups.GroupAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GroupRecyclerViewAdapterTest {

    class Rows(var count: Int, private val type: Int) : GroupAdapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = count
        override fun getItemViewType(position: Int) = type
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(View(parent.context)) {}
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
    }

    @Test
    fun mapsPositionsAcrossGroups() {
        val header = Rows(1, 1)
        val empty = Rows(0, 2)
        val content = Rows(3, 3)
        val adapter = GroupRecyclerViewAdapter("test", listOf(header, empty, content))

        assertEquals(4, adapter.itemCount)
        assertSame(header, adapter.getPositionInfo(0)!!.groupAdapter)
        val info = adapter.getPositionInfo(2)!!
        assertSame(content, info.groupAdapter)
        assertEquals(1, info.positionInGroup)
        assertEquals(3, adapter.getItemViewType(3))
        assertNull(adapter.getPositionInfo(4))
        // and back: the content group's row 2 is the outer row 3
        assertEquals(3, adapter.getPositionInfo(content, 2)!!.position)
        assertNull(adapter.getPositionInfo(Rows(1, 4), 0))
    }
}
