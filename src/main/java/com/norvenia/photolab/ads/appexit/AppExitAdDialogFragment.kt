/*
 * Shows an exit confirmation dialog that can also display a preloaded rectangle ad. onCreateDialog
 * inflates the layout, routes the yes and no buttons to onClick, and places an ad in the container
 * when the ad manager has one. Yes or the back key finishes the host activity; no, or pausing,
 * only dismisses the dialog. When the fragment is destroyed it destroys and clears the manager's
 * exitAd and requests a new one, so a later dialog can show a fresh ad; preloadAd lets callers
 * start that request in advance.
 */
package com.norvenia.photolab.ads.appexit

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.informe.halloween.R
import com.norvenia.photolab.ads.AdPreloadManager
import com.norvenia.photolab.fragments.BaseDialogFragment
import com.norvenia.photolab.utils.AdHelper
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.stickers.utils.UtilsCommon

class AppExitAdDialogFragment : BaseDialogFragment(), View.OnClickListener {

    override fun onClick(v: View?) {
        // Clicks are ignored when UtilsCommon.isDead reports the fragment, so finish or dismiss is
        // not run on it.
        if (UtilsCommon.isDead(this) || v == null) return
        when (v.id) {
            R.id.yes -> {
                activity?.finish()
            }
            R.id.no -> {
                dismissAllowingStateLoss()
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val view = LayoutInflater.from(context).inflate(R.layout.app_exit_ad_fragment, null, false)
        view.findViewById<View>(R.id.yes).setOnClickListener(this)
        view.findViewById<View>(R.id.no).setOnClickListener(this)
        val adParent: FrameLayout = view.findViewById(R.id.ad_parent)

        // The cast throws ClassCastException if AdHelper returns a manager of another type.
        val apm = AdHelper.getAdManager(context) as AdPreloadManager
        val ad = apm.getExitRectAd()
        // The container's visibility changes only when an ad is available; with none, the layout's
        // own setting stays.
        if (ad != null) {
            adParent.visibility = View.VISIBLE
            ad.show(this, adParent)
        }

        val builder = MaterialAlertDialogBuilder(context, R.style.Theme_Photo_Styled_Dialog)
            .setBackgroundInsetStart(0)
            .setBackgroundInsetEnd(0)
            .setBackgroundInsetTop(0)
            .setBackgroundInsetBottom(0)
            .setOnKeyListener(object : BaseDialogFragment.OnAnalyticsBackKeyListener(this) {
                // Returning false reports the key as not consumed, even though the activity is
                // already being finished.
                override fun isBackKeyConsumed(): Boolean {
                        if (!UtilsCommon.isDead(this@AppExitAdDialogFragment)) {
                            activity?.finish()
                        }
                        return false
                    }
            })
            .setView(view)

        val alertDialog = builder.create()
        alertDialog.setCanceledOnTouchOutside(true)
        alertDialog.setCancelable(false)
        return alertDialog
    }

    override fun onDestroy() {
        val apm = AdHelper.getAdManager(requireContext()) as AdPreloadManager
        // Release the shown ad and preload the next one
        val exitAd = apm.exitAd
        if (exitAd != null) {
            exitAd.destroy()
            apm.exitAd = null
        }
        // The preload runs even when no exitAd was held, so each destroy starts a new request.
        apm.preloadExitAd()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // dismissAllowingStateLoss is used because the state may already be saved when onPause
        // runs.
        dismissAllowingStateLoss()
    }

    companion object {
        @JvmField
        val TAG: String = KtUtils.getTag(AppExitAdDialogFragment::class)

        @JvmStatic
        fun preloadAd(context: Context) {
            if (!UtilsCommon.isDead(context)) {
                (AdHelper.getAdManager(context) as AdPreloadManager).preloadExitAd()
            }
        }
    }
}
