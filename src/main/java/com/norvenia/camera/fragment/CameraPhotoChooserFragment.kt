/*
 * Builds a plain white container in code and, on first creation only, places the photo chooser
 * pager in it as a child fragment, giving it the template from this fragment's arguments.
 */
package com.norvenia.camera.fragment

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.informe.halloween.R
import com.norvenia.photolab.fragments.PhotoChooserPagerFragment
import com.norvenia.photolab.fragments.ToolbarFragment
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.stickers.utils.UtilsCommon

/** The gallery pages over the camera: the photo chooser's pager, whose picks go to the host activity. */
class CameraPhotoChooserFragment : ToolbarFragment() {
    companion object {
        @JvmField
        val TAG: String = UtilsCommon.getTag(CameraPhotoChooserFragment::class.java.simpleName)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(requireContext()).apply {
            // The child transaction in onViewCreated finds the container by this id.
            id = R.id.photo_chooser_pager_container
            setBackgroundColor(Color.WHITE)
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // After recreation the child fragment manager restores the pager by itself, so checking
        // its tag keeps a second copy from being added.
        if (childFragmentManager.findFragmentByTag(PhotoChooserPagerFragment.TAG) == null) {
            // requireArguments throws when the fragment has no arguments; the template is null
            // when the extra is absent.
            val template = requireArguments().getParcelable<TemplateModel>(TemplateModel.EXTRA)
            // commitNow runs the transaction synchronously, so the pager is attached before
            // onViewCreated returns.
            childFragmentManager.beginTransaction().replace(R.id.photo_chooser_pager_container,
                PhotoChooserPagerFragment.newInstance(template, null, null, true), PhotoChooserPagerFragment.TAG).commitNow()
        }
    }
}
