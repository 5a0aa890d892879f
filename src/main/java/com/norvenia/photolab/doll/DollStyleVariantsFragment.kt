/*
 * Dialog that lists, one button each, the variants of the current style whose result is already in
 * the view model's cache. The list is rebuilt from scratch on every resourcesState change. A click
 * stores the variant as current and as the style's remembered pick, then dismisses. Any dismissal
 * reloads the current layout through setLayout, over whichever variant is current.
 */
package com.norvenia.photolab.doll

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.lifecycle.ViewModelProvider

/** The variants of the current style at hand (one button each, by variant id); picking one shows the layout in it. */
class DollStyleVariantsFragment : AppCompatDialogFragment() {
    /**
     * Looked up on each use rather than stored, so it only works while the fragment is attached to
     * an activity.
     */
    private val viewModel get() = ViewModelProvider(requireActivity())[DollViewModel::class.java]

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        viewModel.resourcesState.observe(viewLifecycleOwner) {
            val list = view as LinearLayout
            // Cleared first so repeated updates do not stack duplicate buttons; with no current
            // style the dialog stays empty.
            list.removeAllViews()
            val style = viewModel.getCurrentStyle() ?: return@observe
            for (item in DollProcessor.getResources(style, viewModel.resourceCache)) {
                list.addView(Button(requireContext()).apply {
                    // getResources builds each item from one of the style's variants, so variant
                    // is not null here.
                    text = item.variant!!.id.toString()
                    setOnClickListener {
                        viewModel.currentVariant = item.variant
                        viewModel.selectedVariantIds[style.id] = item.variant.id
                        dismiss()
                    }
                })
            }
        }
    }

    /** Leaving the chooser shows the current layout again, in the variant picked, if any. */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs even when nothing was picked; with no layout set yet, nothing is loaded.
        viewModel.getCurrentCombo()?.let { viewModel.setLayout(it) }
    }

    companion object {
        const val TAG = "DollStyleVariantsFragment"
    }
}
