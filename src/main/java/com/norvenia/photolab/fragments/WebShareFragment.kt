/*
 * Builds a plain ImageView in code and loads the "image_to_show" URI from the arguments into it
 * with Glide, bound to this fragment's lifecycle. With no URI the view stays empty.
 */
package com.norvenia.photolab.fragments

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.norvenia.photolab.utils.KtUtils

/** Shows the web result ("image_to_show") that the screen shares. */
class WebShareFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val image = ImageView(inflater.context)
        requireArguments().getParcelable<Uri>("image_to_show")?.let { Glide.with(this).load(it).into(image) }
        return image
    }

    companion object {
        @JvmField
        val TAG: String = KtUtils.getTag2(WebShareFragment::class)
    }
}
