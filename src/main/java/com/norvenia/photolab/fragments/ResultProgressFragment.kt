package com.norvenia.photolab.fragments

import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import com.informe.halloween.R
import com.norvenia.photolab.ads.AdPreloadManager
import com.norvenia.photolab.ads.interstitial.AdMobInterstitialAd
import com.norvenia.photolab.ads.interstitial.InterstitialAd
import com.norvenia.photolab.ads.interstitial.WebInterstitialAd
import com.norvenia.photolab.events.ProcessingProgressEvent
import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.models.CropNRotateModel
import com.norvenia.photolab.models.ProcessingProgressState
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.utils.AdHelper
import com.norvenia.photolab.utils.KtUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.InterstitialResultCallback

/**
 * The processing progress of a session: the picked photo and the stage reached. When the result
 * arrives, the pre-result interstitial (when one has loaded) comes first, then the result.
 */
class ResultProgressFragment : ToolbarFragment() {

    @JvmField
    val processedTemplates = ArrayList<TemplateModel>()
    @JvmField
    val pendingTemplates = ArrayList<TemplateModel>()
    @JvmField
    var mFirstPreResultInterstitialWasClosed = false
    private var stageView: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.result_progress_fragment, container, false)
        stageView = view.findViewById(R.id.progress_text)
        stageView?.setText(R.string.processing_state_preparing)
        val model: CropNRotateModel? = requireArguments().getParcelable(CropNRotateModel.TAG)
        val photo = model?.uriPair?.let { it.cache ?: it.source.uri }
        if (photo != null) {
            val bitmap = requireContext().contentResolver.openInputStream(photo)?.use { BitmapFactory.decodeStream(it) }
            view.findViewById<ImageView>(R.id.original_image).setImageBitmap(bitmap)
        }
        return view
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onProgress(event: ProcessingProgressEvent) {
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
        val ad = (AdHelper.getAdManager(requireContext()) as AdPreloadManager).getResultAd()
        val callback = InterstitialResultCallback(this, Pair<InterstitialAd?, InterstitialAd?>(ad, null), event)
        when (ad) {
            is WebInterstitialAd -> ad.show(this, event.resultUri, event.remoteUri, callback)
            is AdMobInterstitialAd -> if (!ad.show(this, callback)) callback.onClosed()
            else -> callback.onClosed()
        }
    }

    /** Shows the templates now pending. */
    fun refreshTemplates() {
    }

    companion object {
        @JvmField
        val TAG: String = KtUtils.getTag2(ResultProgressFragment::class)
        private const val EXTRA_SESSION_ID = "session_id"

        @JvmStatic
        fun newInstance(sessionId: Double, model: CropNRotateModel?) = ResultProgressFragment().apply {
            arguments = bundleOf(EXTRA_SESSION_ID to sessionId, CropNRotateModel.TAG to model)
        }
    }
}
