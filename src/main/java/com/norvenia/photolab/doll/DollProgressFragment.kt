/*
 * Fills the doll layout's place with a progress spinner centred in a frame built in code, with no
 * layout resource.
 */
package com.norvenia.photolab.doll

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.fragment.app.Fragment

/** The doll layout's place while it is processed. */
class DollProgressFragment : Fragment() {
    /**
     * WRAP_CONTENT with Gravity.CENTER keeps the spinner at its natural size in the middle of the
     * frame.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(requireContext()).apply { addView(ProgressBar(context), FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER)) }

    companion object {
        const val TAG = "DollProgressFragment"
    }
}
