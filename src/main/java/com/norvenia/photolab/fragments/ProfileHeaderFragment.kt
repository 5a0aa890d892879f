package com.norvenia.photolab.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.informe.halloween.R
import com.norvenia.photolab.utils.KtUtils

/** The profile tab's header in the main screen's app bar, shown while a user is signed in. */
class ProfileHeaderFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.profile_header, container, false)

    companion object {
        val TAG = KtUtils.getTag2(ProfileHeaderFragment::class)
    }
}
