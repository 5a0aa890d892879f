/*
 * Shows the doll styles in a horizontal RecyclerView built in code. The fragment's adapter wraps
 * the single DollStyleGroupAdapter in a GroupRecyclerViewAdapter. Both adapters are created with
 * the fragment, so they outlive each recreated view. Once the view exists, clicks go to a
 * DollStyleClickListener, and the activity's DollViewModel is observed for the resources state and
 * for the selected style, each with its own observer.
 */
package com.norvenia.photolab.doll

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter
import unnamed.DollStyleListObserver
import unnamed.DollStyleChangeObserver
import unnamed.DollStyleClickListener

/** The list of doll styles of the activity's view model. */
class DollStyleListFragment : Fragment() {
    @JvmField
    val styleAdapter = DollStyleGroupAdapter()
    @JvmField
    val adapter = GroupRecyclerViewAdapter(TAG, listOf(styleAdapter))

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(requireContext()).apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            // The qualified this is needed: inside apply, a bare adapter names the RecyclerView's
            // own property.
            adapter = this@DollStyleListFragment.adapter
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val viewModel = ViewModelProvider(requireActivity())[DollViewModel::class.java]
        styleAdapter.listener = DollStyleClickListener(this, requireActivity() as DollActivity, viewModel)
        // Both observers follow viewLifecycleOwner, so they are removed with each view and added
        // again for the next one.
        viewModel.resourcesState.observe(viewLifecycleOwner, DollStyleListObserver(this))
        viewModel.styleData.observe(viewLifecycleOwner, DollStyleChangeObserver(this))
    }

    companion object {
        const val TAG = "DollStyleListFragment"
    }
}
