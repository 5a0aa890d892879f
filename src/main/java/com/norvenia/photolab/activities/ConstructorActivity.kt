/*
 * Builds an effect combo step by step, with mVariants as a stack whose last entry is the current
 * variant. onCreate restores the stack from saved state or seeds it with initialModel, adds one
 * button per effect read from DbHelper, and starts a background check of the result files. apply
 * sends the current variant's last result to OpeProcessor and sets applying; the EventBus handlers
 * onResult and onError clear it, and only onResult pushes a new variant through withStep. Remove
 * pops the stack, Done hands the current variant to ResultActivity, and onVariantsChanged redraws
 * after every change.
 */
package com.norvenia.photolab.activities

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.informe.halloween.R
import com.norvenia.kbd.activities.KbdResultActivity
import com.norvenia.photolab.adapters.ConstructorExtraPhotosAdapter
import com.norvenia.photolab.ads.AdPreloadManager
import com.norvenia.photolab.db.DbHelper
import com.norvenia.photolab.events.ProcessingErrorEvent
import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.fragments.LeaveDialogFragment
import com.norvenia.photolab.models.CategoryModel
import com.norvenia.photolab.models.ConstructorModel
import com.norvenia.photolab.models.ImageUriPair
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.services.OpeProcessor
import com.norvenia.photolab.utils.AdHelper
import com.norvenia.photolab.utils.CoroutineOrThread
import com.norvenia.photolab.utils.ErrorHandler
import com.norvenia.photolab.utils.KtUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.ConstructorPostExecuteHandler
import unnamed.ExistingFileMarker

/**
 * The combo builder over a result (a ConstructorModel under TemplateModel.EXTRA) or an image another
 * app sent (ImageUriPair.EXTRA): the effects of the result's category are applied one after another
 * on the processing server, each step adding a variant (mVariants, the one on screen the last);
 * removing a step goes back to the variant before; OK opens the result screen with the combo's result.
 */
open class ConstructorActivity : UploaderSensitiveActivity() {
    /**
     * After a successful onCreate this is never empty, and entry 0 is the starting model, which
     * remove never pops because it needs more than one entry.
     */
    @JvmField
    val mVariants = ArrayList<ConstructorModel>()
    /**
     * True from apply until a result or error event for this session arrives. While it is set, a
     * second apply and the remove button are blocked, so each result is appended to the variant it
     * was computed from.
     */
    private var applying = false

    override fun getContentLayoutId(): Int = R.layout.constructor_activity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val saved = savedInstanceState?.getParcelableArrayList<ConstructorModel>(EXTRA_VARIANTS)
        // The saved stack takes precedence over the intent. With neither available the stack stays
        // empty, and the check below finishes the screen.
        if (saved != null) mVariants.addAll(saved) else initialModel()?.let { mVariants.add(it) }
        val model = getCurrentModel()
        if (model == null) {
            finish()
            // Returns before any view is wired or EventBus is registered, which is why onDestroy
            // checks registration.
            return
        }
        findViewById<RecyclerView>(R.id.constructor_photos).apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            // Each original photo is shown from its cached uri when one is set, otherwise from its
            // source uri.
            adapter = ConstructorExtraPhotosAdapter(context, model.originalModels.map { it.uriPair.cache ?: it.uriPair.source.uri }, null)
        }
        val db = DbHelper.getInstance(this)
        // An image from another app has no category: the effects of the first tab's categories.
        val groups = db.getGroup(model.id.toInt(), null)?.let { listOf(it) }
            ?: db.getTabs().firstOrNull()?.let { db.getContentCursor(false, it.id).use { DbHelper.readContentList(this, it) }.filterIsInstance<CategoryModel>() }
            ?: emptyList()
        // Effects are gathered from every group and de-duplicated by id. For example, groups {1,2}
        // and {2,3} give three buttons: 1, 2 and 3.
        val effects = groups.flatMap { db.getContentCursor(true, it.id.toInt()).use { DbHelper.readContentList(this, it) }.filterIsInstance<TemplateModel>() }
            .distinctBy { it.id }
        val list = findViewById<LinearLayout>(R.id.constructor_effects)
        effects.forEach { effect ->
            list.addView(Button(this).apply {
                text = effect.title
                setOnClickListener { apply(effect) }
            })
        }
        findViewById<View>(R.id.constructor_remove_step).setOnClickListener {
            // Ignored while a step is being applied, and when only the starting model is left.
            if (!applying && mVariants.size > 1) {
                mVariants.removeAt(mVariants.size - 1)
                onVariantsChanged()
            }
        }
        findViewById<View>(R.id.constructor_done).setOnClickListener {
            // Does nothing on an empty stack.
            val current = getCurrentModel() ?: return@setOnClickListener
            startActivity(ResultActivity.buildIntent(this, mSessionId, current, current.originalModels, null, false, resultEvent(current)))
        }
        EventBus.getDefault().register(this)
        val ads = AdHelper.getAdManager(this) as AdPreloadManager
        ads.preloadConstructAd()
        ads.constructListener = AdPreloadManager.showIn(this, findViewById(R.id.ad_parent), ads.constructAd)
        // The result files may be gone (the postprocessing cache is cleaned): variants without theirs are dropped.
        val files = mVariants.flatMap { it.allResultsImagesPaths }.associateWith { false }.toMutableMap<Any, Any>()
        // Every path starts as false in the map. The existence check and its handler run through
        // executeAsyncOnLifecycle, while the call below already shows the current variant.
        KtUtils.executeAsyncOnLifecycle(TAG, this, ExistingFileMarker(this, files)::invoke, ConstructorPostExecuteHandler(this))
        onVariantsChanged()
    }

    /** Back with a step applied asks whether to leave the work (LeaveDialogFragment). */
    override fun handleBackPress(): Boolean {
        // With fewer than two variants no step has been applied, so the press is left unhandled
        // here.
        if (mVariants.size < 2) return false
        LeaveDialogFragment.show(this, false, false)
        return true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The stack survives recreation and is read back in onCreate. applying is not saved, so
        // after recreation a late result is rejected by onResult.
        outState.putParcelableArrayList(EXTRA_VARIANTS, mVariants)
    }

    override fun onDestroy() {
        // Checked first because the early finish in onCreate never registers.
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /** The opened result, or a combo without steps over the image another app sent. */
    private fun initialModel(): ConstructorModel? {
        // A result passed in wins over an image from another app.
        intent.getParcelableExtra<ConstructorModel>(TemplateModel.EXTRA)?.let { return it }
        val pair = intent.getParcelableExtra<ImageUriPair>(ImageUriPair.EXTRA) ?: return null
        // A stub event whose result is the image's cached uri and whose only original is the image
        // itself.
        val event = ProcessingResultEvent(mSessionId, KbdResultActivity.STUB_MODEL, pair.cache, arrayListOf(pair), 0, null,
            ProcessingResultEvent.Metadata(null, null, null, null, null, null, null))
        return ConstructorModel(this, KbdResultActivity.STUB_MODEL, event, null, CoroutineOrThread(null))
    }

    /** The variant's last result as a result event, which the next step is applied to. */
    private fun resultEvent(model: ConstructorModel) = ProcessingResultEvent(mSessionId, model, model.results.last(),
        ArrayList(model.originalModels.map { it.uriPair }), 0, null,
        ProcessingResultEvent.Metadata(null, null, null, null, model.steps, null, null))

    private fun apply(effect: TemplateModel) {
        val model = getCurrentModel() ?: return
        if (applying) return
        // Set before processing starts, so a quick second tap returns at the check above.
        applying = true
        // The effect runs on resultEvent(model), that is the current variant's last result and its
        // steps, under this screen's session id.
        OpeProcessor.startProcessingWithResult(this, mSessionId, effect, model, resultEvent(model), true, null)
        // Redraws so the progress view appears.
        onVariantsChanged()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onResult(event: ProcessingResultEvent) {
        val model = getCurrentModel()
        // Skips results from other sessions, results that arrive while no step is pending (after
        // an error or a recreation), and an empty stack.
        if (event.sessionId != mSessionId || !applying || model == null) return
        applying = false
        // Because remove is blocked while applying, the current model here is the one the step was
        // started from.
        mVariants.add(model.withStep(event.template, event.resultUri))
        onVariantsChanged()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onError(event: ProcessingErrorEvent) {
        if (event.sessionId != mSessionId) return
        // Any error for this session ends the pending step, even when none was running.
        applying = false
        ErrorHandler.handle(applicationContext, TAG, event.error)
        onVariantsChanged()
    }

    fun getCurrentModel(): ConstructorModel? = mVariants.lastOrNull()

    /** Shows the current variant's result and whether a step is being applied. */
    fun onVariantsChanged() {
        // The progress view is updated before the early return, so it follows applying even when
        // there is no result path to show.
        findViewById<View>(R.id.progress).visibility = if (applying) View.VISIBLE else View.GONE
        val path = getCurrentModel()?.results?.lastOrNull()?.path ?: return
        // decodeFile returns null for a missing or unreadable file, which leaves the ImageView
        // empty. It runs on the main thread.
        findViewById<ImageView>(R.id.constructor_image).setImageBitmap(BitmapFactory.decodeFile(path))
    }

    companion object {
        @JvmField
        val TAG = KtUtils.getTag2(ConstructorActivity::class)
        /**
         * The bundle key of the saved stack.
         */
        private const val EXTRA_VARIANTS = "constructor_variants"

        @JvmStatic
        fun buildIntent(context: Context): Intent = Intent(context, ConstructorActivity::class.java)

        /**
         * Same intent as buildIntent.
         */
        @JvmStatic
        fun createIntent(context: Context): Intent = buildIntent(context)

        /**
         * With CLEAR_TOP an existing instance in the task is brought forward and the activities
         * above it are finished.
         */
        @JvmStatic
        fun getCleanIntent(context: Context): Intent =
            buildIntent(context).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }
}
