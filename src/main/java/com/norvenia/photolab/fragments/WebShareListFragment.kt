/*
 * Builds a horizontal list of share targets from the fragment's arguments and shares to the app
 * that is tapped. Non-zero provider ids from "providers" are expanded through WebShareProcessor
 * into apps, which are merged and bound to WebShareAppsAdapter. A tap hands the chosen app to the
 * shareProcessor of the hosting WebShareActivity.
 */
package com.norvenia.photolab.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norvenia.photolab.activities.WebShareActivity
import com.norvenia.photolab.adapters.OnItemClickListener
import com.norvenia.photolab.adapters.groups.WebShareAppsAdapter
import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.web.WebShareProcessor

/** The row of apps for the screen's providers; a tap shares to that app. */
class WebShareListFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        // A missing kinds list becomes an empty list rather than null, so each provider lookup
        // still receives a list.
        val kinds = args.getParcelableArrayList<ProcessingResultEvent.Kind>(ProcessingResultEvent.Kind.EXTRA) ?: arrayListOf()
        val igShareTo = args.getStringArray("ig_share_to")
        // Zero ids are dropped. When two providers offer the same activity, it appears once, keyed
        // by activity class name, and the first provider's entry is kept.
        val apps = (args.getIntArray("providers") ?: IntArray(0)).filter { it != 0 }
            .flatMap { WebShareProcessor.getShareApps(inflater.context, kinds, it, igShareTo) }.distinctBy { it.info.activityInfo.name }
        val list = RecyclerView(inflater.context)
        list.layoutManager = LinearLayoutManager(inflater.context, RecyclerView.HORIZONTAL, false)
        // The click uses the adapter position to index apps, the same list the adapter was built
        // from. Outside a WebShareActivity the tap does nothing.
        list.adapter = WebShareAppsAdapter(inflater.context, apps, OnItemClickListener { holder, _ ->
            (activity as? WebShareActivity)?.shareProcessor?.shareTo(apps[holder.bindingAdapterPosition])
        })
        return list
    }

    companion object {
        @JvmField
        val TAG: String = KtUtils.getTag2(WebShareListFragment::class)
    }
}
