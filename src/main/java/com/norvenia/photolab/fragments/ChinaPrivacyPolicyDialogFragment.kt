/*
 * Dialog that scales its size by factors 0.9 and 0.7; once its web content is ready it writes
 * false to the china_privacy_policy flag in the firstrun preferences and dismisses itself.
 */
package com.norvenia.photolab.fragments

import android.content.Context
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.stickers.models.SizeF
import com.norvenia.stickers.utils.UtilsCommon

class ChinaPrivacyPolicyDialogFragment : WebBannerDialogFragment() {

    override fun getSizeFactor(): SizeF =
        SizeF(0.9f, 0.7f)

    override fun onWebReady() {
        if (UtilsCommon.isDead(this)) return
        // Reached only when UtilsCommon.isDead does not report the fragment dead, so the context
        // is dereferenced after that check.
        context!!
            .getSharedPreferences("firstrun", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("china_privacy_policy", false)
            .apply()
        dismissAllowingStateLoss()
    }

    companion object {
        @JvmField
        val TAG = KtUtils.getTag2(ChinaPrivacyPolicyDialogFragment::class)
    }
}
