/*
 * Hosts the doll layout area and its share button. On view creation it gets the activity's
 * DollViewModel, wires the share button to a DollShareClickListener, and passes resourcesState
 * changes to a DollResourcesObserver. That observer receives the error views, the share button and
 * the child fragment manager.
 */
package com.norvenia.photolab.doll

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.informe.halloween.R
import unnamed.DollResourcesObserver
import unnamed.DollShareClickListener

/** The doll layout (processed, in progress, or its error) with the share button. */
class DollLayoutsFragment : Fragment() {
    /** An interstitial is due when the next result shows. */
    @JvmField
    var mNextAdOnResult = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.doll_layouts_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The cast fails unless this fragment is placed in a DollActivity.
        val activity = requireActivity() as DollActivity
        val viewModel = ViewModelProvider(activity)[DollViewModel::class.java]
        view.findViewById<View>(R.id.doll_share).setOnClickListener(DollShareClickListener(this, viewModel, activity))
        // Observed with viewLifecycleOwner, so updates stop when this view is destroyed.
        viewModel.resourcesState.observe(viewLifecycleOwner, DollResourcesObserver(this, view.findViewById(R.id.doll_error),
            childFragmentManager, view.findViewById(R.id.doll_share), activity, view.findViewById(R.id.doll_error_text)))
    }
}
