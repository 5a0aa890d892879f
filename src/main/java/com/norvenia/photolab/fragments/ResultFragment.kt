/*
 * Shows the decoded result file of the hosting ResultActivity's mResultEvent and wires the action
 * buttons either to that activity or to the local share and post launches. On first creation it
 * adds ProBannerResultFragment into pro_banner_container, unless ads are prevented. showResult
 * redraws the image and runs again from onInterstitialClosed.
 */
package com.norvenia.photolab.fragments

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.informe.halloween.R
import com.norvenia.photolab.activities.ResultActivity
import com.norvenia.photolab.activities.ShareActivity
import com.norvenia.photolab.activities.portrait.CompositionPostActivityPortrait
import com.norvenia.photolab.events.BaseEvent
import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.stickers.utils.UtilsCommon

/** The result image of ResultActivity's session, with its actions. */
class ResultFragment : ToolbarFragment() {

    /**
     * Null until onCreateView. While it is null, showResult still decodes the file but shows
     * nothing.
     */
    private var imageView: ImageView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.result_fragment, container, false)
        imageView = view.findViewById(R.id.result_image)
        view.findViewById<View>(R.id.postprocessing_button).setOnClickListener { (requireActivity() as ResultActivity).openPostprocessing() }
        view.findViewById<View>(R.id.edit_combo_button).setOnClickListener { (requireActivity() as ResultActivity).openEditCombo() }
        view.findViewById<View>(R.id.similar_button).setOnClickListener { (requireActivity() as ResultActivity).openSimilar() }
        view.findViewById<View>(R.id.share_button).setOnClickListener { openShare() }
        view.findViewById<View>(R.id.post_button).setOnClickListener { openPost() }
        view.findViewById<View>(R.id.stickers_button).setOnClickListener { (requireActivity() as ResultActivity).openStickers() }
        showResult()
        // Skipped when restoring, since the child fragment manager brings back the banner added
        // before, and adding it again would make two.
        if (savedInstanceState == null && !UtilsCommon.shouldPreventAds(requireContext())) {
            childFragmentManager.beginTransaction().add(R.id.pro_banner_container, ProBannerResultFragment()).commit()
        }
        return view
    }

    fun showResult() {
        // Returns early when there is no ResultActivity, event, URI or path. decodeFile loads the
        // file at full size, and a failed decode returns null, which clears the image.
        val path = (activity as? ResultActivity)?.mResultEvent?.resultUri?.path ?: return
        imageView?.setImageBitmap(BitmapFactory.decodeFile(path))
    }

    /** Opens the share screen of the result. */
    private fun openShare() {
        val activity = requireActivity() as ResultActivity
        val event = activity.mResultEvent ?: return
        // The activity's template comes first, then the event's. With neither, nothing opens.
        val template = activity.mTemplate ?: event.template ?: return
        val id = template.getProcessingLegacyId()
        AnalyticsEvent.logShareOpen(activity, id, true, "result")
        // The same legacy id goes to the analytics event and to the share intent, with "result" as
        // the source in both.
        startActivity(ShareActivity.createIntent(activity, BaseEvent.createId(), template, event, null, null, null, false, null, "result", null, null, id))
    }

    /** Opens the screen that posts the result to the community feed. */
    private fun openPost() {
        val activity = requireActivity() as ResultActivity
        val event = activity.mResultEvent ?: return
        // The template is the activity's, else the event's, and here it may be null, unlike in
        // openShare.
        startActivity(Intent(activity, CompositionPostActivityPortrait::class.java).putExtra("session_id", activity.mSessionId)
            .putExtra(ProcessingResultEvent.EXTRA, event).putExtra(TemplateModel.EXTRA, activity.mTemplate ?: event.template).putExtra("from", "result"))
    }

    /** The interstitial shown over the result has closed. */
    fun onInterstitialClosed() {
        showResult()
    }

    companion object {
        @JvmField
        val TAG: String = KtUtils.getTag2(ResultFragment::class)
    }
}
