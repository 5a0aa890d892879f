/*
 * Shows one processing session: on a fresh start it either shows a result passed in the intent at
 * once, or puts up the progress fragment and starts processing the template over the crop models.
 * The first ProcessingResultEvent of the session is kept in mResultEvent, the template goes to
 * history, and the progress fragment (if present) or proceedToResult moves on to the result
 * fragment. Errors either open the server-error dialog, whose answer retries or closes, or are
 * reported before closing. From the result, postprocessing returns through onActivityResult, where
 * the chosen result is moved into the cache asynchronously and handed to
 * ResultPostprocessingCallback.
 */
package com.norvenia.photolab.activities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.informe.halloween.R
import com.norvenia.photolab.activities.portrait.PostprocessingActivityPortrait
import com.norvenia.photolab.activities.portrait.SimilarResultActivityPortrait
import com.norvenia.photolab.ads.interstitial.InterstitialAd
import com.norvenia.photolab.db.HistorySource
import com.norvenia.photolab.events.ProcessingErrorEvent
import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.fragments.EditComboDialogFragment
import com.norvenia.photolab.fragments.ProcessingServerErrorDialogFragment
import com.norvenia.photolab.fragments.RateUsDialogFragment
import com.norvenia.photolab.fragments.ResultFragment
import com.norvenia.photolab.fragments.ResultProgressFragment
import com.norvenia.photolab.models.AdType
import com.norvenia.photolab.models.CropNRotateModel
import com.norvenia.photolab.models.ResultInfo
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.models.config.Postprocessing
import com.norvenia.photolab.services.OpeProcessor
import com.norvenia.photolab.utils.ErrorHandler
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.wastickers.fragments.SNDStickersResultFragment
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.ResultPostprocessingCallback
import unnamed.ProcessingResultMoveTask
import java.io.File

/**
 * The result of a processing session: its progress (ResultProgressFragment) until the result
 * arrives, then the result (ResultFragment) with its actions. A server error offers a retry; any
 * other error is shown and the screen closes.
 */
open class ResultActivity : UploaderSensitiveActivity() {

    @JvmField
    var interstitialAd: InterstitialAd? = null
    @JvmField
    var interstitialListener: InterstitialAd.Callback? = null
    @JvmField
    var mTemplate: TemplateModel? = null
    @JvmField
    var mLastPostprocessingTemplateLegacyId: String? = null
    @JvmField
    var mReturnResultInfo: ResultInfo? = null
    @JvmField
    var mReturnPostprocessingKind: Postprocessing.Kind? = null
    @JvmField
    var mReturnExtras: Bundle? = null
    @JvmField
    var mResultEvent: ProcessingResultEvent? = null
    private var models: Array<CropNRotateModel>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mTemplate = intent.getParcelableExtra(TemplateModel.EXTRA)
        models = intent.getParcelableArrayExtra(EXTRA_MODELS)?.map { it as CropNRotateModel }?.toTypedArray()
        // Filled from the intent only while still null, so a value already held is not
        // overwritten.
        if (mResultEvent == null) mResultEvent = intent.getParcelableExtra(ProcessingResultEvent.EXTRA)
        EventBus.getDefault().register(this)
        // On recreation the fragment manager restores the shown fragment, so neither the progress
        // screen nor processing is started again.
        if (savedInstanceState == null) {
            if (mResultEvent != null) proceedToResult()
            else {
                supportFragmentManager.beginTransaction()
                    .replace(R.id.content_frame, ResultProgressFragment.newInstance(mSessionId, models?.firstOrNull()), ResultProgressFragment.TAG)
                    .commitNow()
                retry()
            }
        }
    }

    override fun onDestroy() {
        // Leaving before the result stops the session.
        if (isFinishing && mResultEvent == null) OpeProcessor.stopSession(this, mSessionId)
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onResult(event: ProcessingResultEvent) {
        // Only the first result of this session is taken; later ones are ignored.
        if (event.sessionId != mSessionId || mResultEvent != null) return
        mResultEvent = event
        mTemplate?.let { HistorySource.putAsync(this, it) }
        val progress = supportFragmentManager.findFragmentByTag(ResultProgressFragment.TAG)
        // With the progress fragment shown, it is handed the result and moves on itself; otherwise
        // the result fragment is shown directly.
        if (progress is ResultProgressFragment) progress.onResult(event) else proceedToResult()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onError(event: ProcessingErrorEvent) {
        if (event.sessionId != mSessionId) return
        // The call returns whether the error was shown as a server error; its callback retries on
        // a null answer and closes on any other.
        val serverError = ProcessingServerErrorDialogFragment.showServerErrorDialog(this, event.error) { error ->
            if (error == null) retry() else finish()
        }
        if (!serverError) {
            ErrorHandler.handle(applicationContext, TAG, event.error)
            finish()
        }
    }

    /** Leaving the result may first ask for a rating. */
    override fun handleBackPress(): Boolean = mResultEvent != null && RateUsDialogFragment.show(this)

    /** Starts the session's processing. */
    private fun retry() {
        val template = mTemplate
        val models = models
        // Without a template or models nothing is started, so the progress stays until an error or
        // leaving.
        if (template != null && models != null) OpeProcessor.startProcessing(this, mSessionId, template, models)
    }

    /** Replaces the progress with the result. */
    fun proceedToResult() {
        // Skipped while finishing, so no fragment is committed on a closing screen.
        if (isFinishing) return
        // A neuro-portrait style with layouts shows its result in the layout screen instead.
        NeuroPortraitLayoutActivity.createIntent(this, mTemplate, mResultEvent)?.let { startActivity(it); return finish() }
        supportFragmentManager.beginTransaction()
            .replace(R.id.content_frame, ResultFragment(), ResultFragment.TAG)
            .commitAllowingStateLoss()
    }

    /** Shows mResultEvent again. */
    fun refreshResult() {
        val fragment = supportFragmentManager.findFragmentByTag(ResultFragment.TAG)
        if (fragment is ResultFragment) fragment.showResult()
    }

    /** Opens postprocessing over the result. */
    fun openPostprocessing() {
        val event = mResultEvent ?: return
        val intent = Intent(this, PostprocessingActivityPortrait::class.java)
            .putExtra(ProcessingResultEvent.EXTRA, event)
            .putExtra(TemplateModel.EXTRA, mTemplate)
        // The chosen postprocessing result comes back in onActivityResult under
        // REQUEST_POSTPROCESSING.
        startActivityForResult(prepareIntent(intent), REQUEST_POSTPROCESSING)
    }

    /** Opens the similar results: the other effects of the template's group over the session's photos. */
    fun openSimilar() {
        val template = mTemplate ?: return
        startActivity(Intent(this, SimilarResultActivityPortrait::class.java).putExtra(TemplateModel.EXTRA, template).putExtra(EXTRA_MODELS, models))
    }

    /** Opens the edit-combo dialog over the result. */
    fun openEditCombo() {
        val event = mResultEvent ?: return
        EditComboDialogFragment().apply {
            arguments = Bundle().apply {
                putParcelable(ProcessingResultEvent.EXTRA, event)
                putParcelable(TemplateModel.EXTRA, mTemplate)
            }
        }.show(supportFragmentManager, EditComboDialogFragment.TAG)
    }

    /** Shows the session's photos as stickers for messengers, made with the template (processing action 8). */
    fun openStickers() {
        val template = mTemplate ?: return
        // Null models end the call before anything starts; the sticker fragment goes on the back
        // stack, so back returns to the result.
        OpeProcessor.startProcessingStickers(this, mSessionId, template, models ?: return)
        supportFragmentManager.beginTransaction().replace(R.id.content_frame, SNDStickersResultFragment.newInstance(mSessionId)).addToBackStack(null).commit()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val last: ProcessingResultEvent? = data?.getParcelableExtra(ProcessingResultEvent.EXTRA)
        // Only an OK from postprocessing that carries a result event is handled.
        if (requestCode != REQUEST_POSTPROCESSING || resultCode != RESULT_OK || last == null) return
        val info = ResultInfo(mResultEvent)
        // The group id is left null, the effect comes from the returned template and the position
        // from the extra, defaulting to 0; for example an OK with position 2 selects
        // PostprocessingPosition(null, effectId, 2) with that event.
        info.select(ResultInfo.PostprocessingPosition(null, last.template?.legacyId, data.getIntExtra(EXTRA_POSITION, 0)), last)
        mReturnResultInfo = info
        mReturnPostprocessingKind = Postprocessing.Kind.EFFECTS
        mReturnExtras = data.extras
        // The cache folder is created if absent; for session 12.0 the file is named result_12_
        // followed by the current milliseconds and .png, so each return gets its own file.
        val target = Uri.fromFile(File(File(cacheDir, "results").apply { mkdirs() }, "result_${mSessionId.toLong()}_${System.currentTimeMillis()}.png"))
        // The move runs off the main thread tied to this activity's lifecycle; the callback gets
        // the start time, the selection and the kind.
        KtUtils.executeAsyncOnLifecycle(TAG, this, ProcessingResultMoveTask(last, target)::invoke,
            ResultPostprocessingCallback(this, System.currentTimeMillis(), info, Postprocessing.Kind.EFFECTS))
    }

    companion object {
        @JvmField
        val TAG: String = KtUtils.getTag2(ResultActivity::class)
        const val EXTRA_MODELS = "crop_models"
        const val EXTRA_AD_TYPE = "ad_type"
        const val EXTRA_POSITION = "postprocessing_position"
        private const val REQUEST_POSTPROCESSING = 1301

        @JvmStatic
        fun getCleanIntent(context: Context): Intent = Intent(context, ResultActivity::class.java)

        @JvmStatic
        fun newIntent(
            context: Context, sessionId: Double, template: TemplateModel, models: Array<CropNRotateModel>?,
            adType: AdType?, fromNotification: Boolean
        ): Intent = buildIntent(context, sessionId, template, models, adType, fromNotification, null)

        /**
         * A null result makes the screen start processing itself; a non-null one is shown at once.
         */
        @JvmStatic
        fun buildIntent(
            context: Context, sessionId: Double, template: TemplateModel, models: Array<CropNRotateModel>?,
            adType: AdType?, fromNotification: Boolean, result: ProcessingResultEvent?
        ): Intent = getCleanIntent(context)
            .putExtra(EXTRA_SESSION_ID, sessionId)
            .putExtra(TemplateModel.EXTRA, template)
            .putExtra(EXTRA_MODELS, models)
            .putExtra(EXTRA_AD_TYPE, adType)
            .putExtra("from_foreground_notification", fromNotification)
            .putExtra(ProcessingResultEvent.EXTRA, result)
    }
}
