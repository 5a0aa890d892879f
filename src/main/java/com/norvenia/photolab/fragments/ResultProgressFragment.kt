/*
 * Builds the progress screen from the arguments that newInstance stores: the picked photo, and a
 * stage text kept current by ProcessingProgressEvent while the fragment is started. Two chained
 * loaders fetch the other templates of the processed template's group for TemplateListPostExecute.
 * It also preloads the processing ad and hands it, with ad_parent, to AdPreloadManager.showIn.
 * onResult routes the result through the ready result ad when there is one, and otherwise straight
 * to its close callback.
 */
package com.norvenia.photolab.fragments

import android.os.Bundle
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import com.bumptech.glide.Glide
import com.informe.halloween.R
import com.norvenia.photolab.activities.ResultActivity
import com.norvenia.photolab.ads.AdPreloadManager
import com.norvenia.photolab.ads.interstitial.AdMobInterstitialAd
import com.norvenia.photolab.ads.interstitial.InterstitialAd
import com.norvenia.photolab.ads.interstitial.WebInterstitialAd
import com.norvenia.photolab.db.DbHelper
import com.norvenia.photolab.events.ProcessingProgressEvent
import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.models.CategoryModel
import com.norvenia.photolab.models.CropNRotateModel
import com.norvenia.photolab.models.ProcessingProgressState
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.utils.AdHelper
import com.norvenia.photolab.utils.KtUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.InterstitialResultCallback
import unnamed.ResultInterstitialCallback
import unnamed.TemplateGroupLoader
import unnamed.TemplateListPostExecute

/**
 * The processing progress of a session: the picked photo and the stage reached. When the result
 * arrives, the pre-result interstitial (when one has loaded) comes first, then the result.
 */
class ResultProgressFragment : ToolbarFragment() {

    /**
     * Gets the activity's template in onCreateView.
     */
    @JvmField
    val processedTemplates = ArrayList<TemplateModel>()
    /**
     * This class only reads it, in refreshTemplates.
     */
    @JvmField
    val pendingTemplates = ArrayList<TemplateModel>()
    @JvmField
    var mFirstPreResultInterstitialWasClosed = false
    private var stageView: TextView? = null
    private var templatesView: LinearLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.result_progress_fragment, container, false)
        stageView = view.findViewById(R.id.progress_text)
        stageView?.setText(R.string.processing_state_preparing)
        val model: CropNRotateModel? = requireArguments().getParcelable(CropNRotateModel.TAG)
        // Prefers the cached copy of the photo over the source URI. With no model, no image loads.
        val photo = model?.uriPair?.let { it.cache ?: it.source.uri }
        if (photo != null) Glide.with(this).load(photo).into(view.findViewById<ImageView>(R.id.original_image))
        templatesView = view.findViewById(R.id.progress_templates)
        // The other effects of the processed template's group, listed while processing runs.
        val template = (activity as? ResultActivity)?.mTemplate
        if (template != null) {
            processedTemplates.add(template)
            // The first loader yields the template's group. Only a CategoryModel starts the second
            // loader, which reads that category's content, closes the cursor through use, and
            // passes on every template except the processed one.
            KtUtils.runLoader(TAG, this, TemplateGroupLoader(requireContext(), template.id.toInt())::invoke) { group ->
                if (group is CategoryModel) KtUtils.runLoader(TAG, this, {
                    DbHelper.getInstance(requireContext()).getContentCursor(true, group.id.toInt()).use { DbHelper.readContentList(requireContext(), it) }
                        .filter { it is TemplateModel && it.id != template.id }
                }, TemplateListPostExecute(this))
            }
        }
        val ads = AdHelper.getAdManager(requireContext()) as AdPreloadManager
        ads.preloadProcessingAd()
        // The listener from showIn replaces any earlier one on the ad manager.
        ads.processingListener = AdPreloadManager.showIn(this, view.findViewById(R.id.ad_parent), ads.processingAd)
        return view
    }

    override fun onStart() {
        super.onStart()
        // The subscriber is not sticky, so events posted while the fragment is stopped are missed,
        // and the stage text can lag until the next event arrives.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onProgress(event: ProcessingProgressEvent) {
        // Events from other sessions are ignored. The Double session id must exactly equal the one
        // newInstance stored.
        if (event.sessionId != requireArguments().getDouble(EXTRA_SESSION_ID)) return
        stageView?.setText(
            when (event.state!!) {
                ProcessingProgressState.PREPARING -> R.string.processing_state_preparing
                ProcessingProgressState.UPLOADING -> R.string.processing_state_uploading
                ProcessingProgressState.PROCESSING -> R.string.processing_state_processing
                ProcessingProgressState.DOWNLOADING -> R.string.processing_state_downloading
            }
        )
    }

    /** Shows the pre-result interstitial, if one has loaded, before the result. */
    fun onResult(event: ProcessingResultEvent) {
        val activity = requireActivity() as ResultActivity
        val ad = (AdHelper.getAdManager(activity) as AdPreloadManager).getResultAd()
        // The pair holds the ad, or null, first and null second.
        val next = InterstitialResultCallback(this, Pair<InterstitialAd?, InterstitialAd?>(ad, null), event)
        // The activity holds the shown ad; its listener tells the result, once committed, that the ad closed.
        if (ad != null) {
            activity.interstitialAd = ad
            activity.interstitialListener = ResultInterstitialCallback(activity)
        }
        // next runs first. The activity's listener, if set, is then posted to the decor view, so
        // it runs on a later main-loop pass rather than inside this callback.
        val callback = InterstitialAd.Callback {
            next.onClosed()
            activity.interstitialListener?.let { activity.window.decorView.post(it::onClosed) }
        }
        // A web ad gets both the local and remote result URIs. An AdMob ad whose show returns
        // false, or no ad, or another kind of ad, closes at once, so next runs without an ad.
        when (ad) {
            is WebInterstitialAd -> ad.show(this, event.resultUri, event.remoteUri, callback)
            is AdMobInterstitialAd -> if (!ad.show(this, callback)) callback.onClosed()
            else -> callback.onClosed()
        }
    }

    /** Shows the templates now pending. */
    fun refreshTemplates() {
        val list = templatesView ?: return
        // Old rows are removed first, so each call shows exactly the current pendingTemplates, one
        // title per row.
        list.removeAllViews()
        for (template in pendingTemplates) list.addView(TextView(list.context).apply { text = template.title })
    }

    companion object {
        @JvmField
        val TAG: String = KtUtils.getTag2(ResultProgressFragment::class)
        private const val EXTRA_SESSION_ID = "session_id"

        /**
         * The model may be null, in which case onCreateView loads no photo.
         */
        @JvmStatic
        fun newInstance(sessionId: Double, model: CropNRotateModel?) = ResultProgressFragment().apply {
            arguments = bundleOf(EXTRA_SESSION_ID to sessionId, CropNRotateModel.TAG to model)
        }
    }
}
