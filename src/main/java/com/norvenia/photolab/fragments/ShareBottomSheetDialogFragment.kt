/*
 * show puts the URL into the arguments and shows the sheet under TAG. onViewCreated reads the URL
 * back, displays it, and wires the button to a text/plain ACTION_SEND chooser.
 */
package com.norvenia.photolab.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.informe.halloween.R
import com.norvenia.photolab.utils.KtUtils

/** A bottom sheet with the profile's link and a button that shares it with another app. */
class ShareBottomSheetDialogFragment : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.share_bottom_sheet, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A null URL shows as empty text and is sent as a null EXTRA_TEXT.
        val url = requireArguments().getString(EXTRA_URL)
        view.findViewById<TextView>(R.id.share_url).text = url
        view.findViewById<View>(R.id.share_button).setOnClickListener {
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)
            startActivity(Intent.createChooser(send, getString(R.string.menu_share)))
            // The sheet closes right after the chooser starts, whichever app, if any, is then
            // picked.
            dismiss()
        }
    }

    companion object {
        val TAG = KtUtils.getTag2(ShareBottomSheetDialogFragment::class)
        private const val EXTRA_URL = "url"

        fun show(fm: FragmentManager, url: String?) {
            val fragment = ShareBottomSheetDialogFragment()
            // Keeping the URL in the arguments lets a recreated sheet read it again.
            fragment.arguments = Bundle().apply { putString(EXTRA_URL, url) }
            fragment.show(fm, TAG)
        }
    }
}
