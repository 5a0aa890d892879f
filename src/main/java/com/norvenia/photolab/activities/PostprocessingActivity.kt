/*
 * Applies a second effect to an existing result. The effects of the template's group become
 * buttons; a tap selects that effect's position in mResultInfo and, when no result for it is
 * cached, starts server processing of the original result and marks the position pending. A
 * ProcessingResultEvent matching this session and the pending effect is cached by effect id and
 * selected; an error for the session clears the pending mark. Done returns the selected result and
 * its effect position when one was chosen. The screen is registered on EventBus from onCreate to
 * onDestroy.
 */
package com.norvenia.photolab.activities

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import com.informe.halloween.R
import com.norvenia.photolab.ads.AdPreloadManager
import com.norvenia.photolab.db.DbHelper
import com.norvenia.photolab.events.ProcessingErrorEvent
import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.models.ResultInfo
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.services.OpeProcessor
import com.norvenia.photolab.utils.AdHelper
import com.norvenia.photolab.utils.ErrorHandler
import com.norvenia.photolab.utils.KtUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * A second effect over a result (ProcessingResultEvent.EXTRA of TemplateModel.EXTRA): the effects of
 * the template's category, each applied on the server to the result; OK returns the one shown.
 */
open class PostprocessingActivity : UploaderSensitiveActivity() {

    @JvmField
    var mTemplateModel: TemplateModel? = null
    lateinit var mResultInfo: ResultInfo
    @JvmField
    var mEditMaskResultEvent: ProcessingResultEvent? = null
    @JvmField
    val mPostprocessingResults = HashMap<String, ProcessingResultEvent>()
    private lateinit var original: ProcessingResultEvent
    private var pending: ResultInfo.PostprocessingPosition? = null

    override fun getContentLayoutId(): Int = R.layout.postprocessing_activity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The non-null assertion makes a missing result extra throw here.
        original = intent.getParcelableExtra(ProcessingResultEvent.EXTRA)!!
        mTemplateModel = intent.getParcelableExtra(TemplateModel.EXTRA)
        mResultInfo = ResultInfo(original)
        val db = DbHelper.getInstance(this)
        // No template or no group in the database leaves effects empty, so no buttons are added.
        val group = mTemplateModel?.let { db.getGroup(it.id.toInt(), null) }
        val effects = if (group == null) emptyList()
        else db.getContentCursor(true, group.id.toInt()).use { DbHelper.readContentList(this, it) }.filterIsInstance<TemplateModel>()
        val list = findViewById<LinearLayout>(R.id.postprocessing_effects)
        effects.forEachIndexed { i, effect ->
            list.addView(Button(this).apply {
                text = effect.title
                // group is non-null here, because effects is empty when it is null; i is the
                // button's index and becomes the effect position returned on Done.
                setOnClickListener { apply(effect, ResultInfo.PostprocessingPosition(group!!.legacyId, effect.legacyId, i)) }
            })
        }
        findViewById<View>(R.id.postprocessing_done).setOnClickListener {
            // With nothing selected no result is set, so finishing returns RESULT_CANCELED.
            if (mResultInfo.lastResultPosition != null) {
                setResult(RESULT_OK, Intent().putExtra(ProcessingResultEvent.EXTRA, mResultInfo.lastResultEvent)
                    .putExtra(ResultActivity.EXTRA_POSITION, mResultInfo.lastResultPosition.effectPosition))
            }
            finish()
        }
        EventBus.getDefault().register(this)
        val ads = AdHelper.getAdManager(this) as AdPreloadManager
        ads.preloadPostprocessingAd()
        ads.postprocessingListener = AdPreloadManager.showIn(this, findViewById(R.id.ad_parent), ads.postprocessingAd)
        updateUi()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    private fun apply(effect: TemplateModel, position: ResultInfo.PostprocessingPosition) {
        // Cached results are keyed by effect legacyId; a cached one is selected at once without a
        // new request.
        val done = mPostprocessingResults[effect.legacyId]
        mResultInfo.select(position, done)
        if (done == null) {
            // Only one request is tracked: tapping another effect replaces pending, and a late
            // result for the earlier effect is then dropped in onResult.
            pending = position
            // Every effect is applied to the original result, not to the one shown, so effects do
            // not stack.
            OpeProcessor.startProcessingWithResult(this, mSessionId, effect, mTemplateModel, original, false, null)
        }
        updateUi()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onResult(event: ProcessingResultEvent) {
        val position = pending
        // Results from other sessions, with nothing pending, or for a different effect than the
        // pending one are ignored.
        if (event.sessionId != mSessionId || position == null || event.template?.legacyId != position.effectLegacyId) return
        pending = null
        mPostprocessingResults[position.effectLegacyId] = event
        mResultInfo.select(position, event)
        updateUi()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onError(event: ProcessingErrorEvent) {
        if (event.sessionId != mSessionId) return
        // Any error for this session clears pending, whichever effect it was for.
        pending = null
        ErrorHandler.handle(applicationContext, TAG, event.error)
        updateUi()
    }

    /** Shows the last result and whether an effect is being applied. */
    fun updateUi() {
        findViewById<View>(R.id.progress).visibility = if (pending != null) View.VISIBLE else View.GONE
        val path = mResultInfo.lastResultEvent.resultUri.path
        findViewById<ImageView>(R.id.postprocessing_image).setImageBitmap(BitmapFactory.decodeFile(path))
    }

    companion object {
        @JvmField
        val TAG: String = KtUtils.getTag2(PostprocessingActivity::class)
    }
}
