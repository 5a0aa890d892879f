/*
 * Runs AsyncDiffSetter against a minimal id adapter and records every notification that reaches
 * the adapter's observer. Ids builds a LongDiffUtil callback from its current ids to the new ones.
 * When the result is applied, Ids swaps the array and then either dispatches the DiffResult
 * through GroupAdapterListUpdateCallback or, when there is no result, calls notifyGroupChanged
 * with the count from before the swap. The test sets two arrays back to back and waits until the
 * second one has landed.
 */
package com.norvenia.photolab.diffutil

import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.norvenia.photolab.adapters.groups.GroupAdapter
import com.norvenia.photolab.community.waitFor
import com.norvenia.photolab.loaders.DataLoading
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AsyncDiffSetterTest {

    /** Loads ids the way the photo chooser's adapters do. */
    class Ids : GroupAdapter<RecyclerView.ViewHolder>(), DataLoading<LongArray> {
        var ids: LongArray? = null
        override fun canLoadMore() = ids != null
        override fun createDiffCallback(newData: LongArray?) = LongDiffUtil(ids, newData)
        override fun applyDiffResult(newData: LongArray?, result: DiffUtil.DiffResult?) {
            // itemCount reads ids, so the old count has to be taken before the assignment below
            // replaces the array.
            val old = itemCount
            ids = newData
            if (result != null) result.dispatchUpdatesTo(GroupAdapterListUpdateCallback(this)) else notifyGroupChanged(old)
        }
        override fun getItemCount() = ids?.size ?: 0
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(View(parent.context)) {}
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
    }

    @Test
    fun appliesADiffToTheAdapter() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val adapter = Ids()
        val events = mutableListOf<String>()
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { events += "all" }
            override fun onItemRangeInserted(start: Int, count: Int) { events += "+$start,$count" }
            override fun onItemRangeRemoved(start: Int, count: Int) { events += "-$start,$count" }
        })
        val setter = AsyncDiffSetter(activity, adapter)

        setter.setData(longArrayOf(1, 2))
        setter.setData(longArrayOf(2, 3))
        // Polls until the adapter no longer holds the first array, whose element 0 is 1.
        waitFor("the second data") { !(adapter.ids!!.size == 2 && adapter.ids!![0] == 1L) }

        assertArrayEquals(longArrayOf(2, 3), adapter.ids)
        // First a full change, then the diff from [1, 2] to [2, 3]: 3 inserted at position 2
        // ("+2,1"), then 1 removed at position 0 ("-0,1").
        assertEquals(listOf("all", "+2,1", "-0,1"), events)
    }
}
