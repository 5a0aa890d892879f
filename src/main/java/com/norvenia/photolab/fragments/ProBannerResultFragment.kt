/*
 * Inflates the banner, sends a tap anywhere on it to the activity's buyPro with the argument
 * "result", and starts a loader under TAG whose background step yields an Int or null and whose
 * result goes to a callback holding this fragment and the banner view.
 */
package com.norvenia.photolab.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.informe.halloween.R
import com.norvenia.photolab.activities.BaseActivity
import com.norvenia.photolab.utils.KtUtils
import unnamed.BannerItemCountCallback
import unnamed.PaidTemplateCountSupplier

/** The go-pro banner under a result: how many paid effects there are; a tap buys pro. */
class ProBannerResultFragment : ToolbarFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.pro_banner_result, container, false)
        view.setOnClickListener { (requireActivity() as BaseActivity).buyPro("result") }
        // The casts fit the supplier's invoke reference and the callback to the function and
        // OnPostExecute types that runLoader takes.
        @Suppress("UNCHECKED_CAST")
        KtUtils.runLoader(TAG, this, PaidTemplateCountSupplier(requireContext())::invoke as () -> Int?, BannerItemCountCallback(this, view) as KtUtils.OnPostExecute<Int?>)
        return view
    }

    companion object {
        val TAG: String = KtUtils.getTag2(ProBannerResultFragment::class)
    }
}
