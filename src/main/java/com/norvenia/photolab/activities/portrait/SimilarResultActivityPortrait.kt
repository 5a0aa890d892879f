/*
 * Starts an upload for the session on creation and listens on the EventBus. When a PROCESSING
 * event for this session arrives, it takes the uploaded data from OpeProcessor.similarUploads and
 * finds the template's group in the database. It then builds one split task for each other
 * template in that group. The tasks run through a ProcessingQueueWorker on a single-thread
 * executor, and their results are then listed as images on the main thread. An error event for the
 * session reports and closes, and onDestroy unregisters and interrupts the pool.
 */
package com.norvenia.photolab.activities.portrait

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.informe.halloween.R
import com.norvenia.photolab.activities.ResultActivity
import com.norvenia.photolab.activities.UploaderSensitiveActivity
import com.norvenia.photolab.db.DbHelper
import com.norvenia.photolab.events.ProcessingErrorEvent
import com.norvenia.photolab.events.ProcessingProgressEvent
import com.norvenia.photolab.models.CropNRotateModel
import com.norvenia.photolab.models.ProcessingProgressState
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.services.OpeProcessor
import com.norvenia.photolab.services.processing.TemplateProcessingSplitTask
import com.norvenia.photolab.utils.ErrorHandler
import com.norvenia.photolab.utils.KtUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.ProcessingQueueWorker
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Similar results (processing action 2): the photos (ResultActivity.EXTRA_MODELS) are uploaded
 * once, then the other effects of the template's category are applied to them in turn, and each
 * result is listed.
 */
class SimilarResultActivityPortrait : UploaderSensitiveActivity() {

    /**
     * Set when the tasks start so onDestroy can stop them; null until then.
     */
    private var pool: ExecutorService? = null

    override fun getContentLayoutId(): Int = R.layout.similar_result_activity

    /**
     * Re-read and re-cast from the intent on each access; a missing extra makes the !! throw.
     */
    private val models: Array<CropNRotateModel>
        get() = intent.getParcelableArrayExtra(ResultActivity.EXTRA_MODELS)!!.map { it as CropNRotateModel }.toTypedArray()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
        val template: TemplateModel = intent.getParcelableExtra(TemplateModel.EXTRA)!!
        // Runs on every creation; the session id was set by the parent before its own
        // super.onCreate.
        OpeProcessor.startProcessingAlt(this, mSessionId, template, models)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        pool?.shutdownNow()
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUploaded(event: ProcessingProgressEvent) {
        // Events from other sessions and states other than PROCESSING are ignored.
        if (event.sessionId != mSessionId || event.state != ProcessingProgressState.PROCESSING) return
        // remove makes the work start at most once per session, because a later event finds no
        // entry and returns.
        val uploaded = OpeProcessor.similarUploads.remove(mSessionId) ?: return
        val template: TemplateModel = intent.getParcelableExtra(TemplateModel.EXTRA)!!
        val db = DbHelper.getInstance(this)
        // The template's id is narrowed to int to look up its group; with no group the task list
        // is empty and the screen only hides the progress view.
        val group = db.getGroup(template.id.toInt(), null)
        val similar = if (group == null) emptyList()
        else db.getContentCursor(true, group.id.toInt()).use { DbHelper.readContentList(this, it) }.filterIsInstance<TemplateModel>().filter { it.id != template.id }
        val tasks = similar.map { TemplateProcessingSplitTask(applicationContext, mSessionId, it, uploaded, models) }
        // Kept in pool so onDestroy can call shutdownNow on it.
        val executor = Executors.newSingleThreadExecutor().also { pool = it }
        executor.submit {
            // show runs only after call returns, and it is posted to the UI thread because views
            // must not be touched from the executor.
            ProcessingQueueWorker(ConcurrentLinkedQueue(tasks), Thread.currentThread(), executor, AtomicInteger(), tasks.size).call()
            runOnUiThread { show(tasks) }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onError(event: ProcessingErrorEvent) {
        if (event.sessionId != mSessionId) return
        // Reports with the application context, then closes the screen.
        ErrorHandler.handle(applicationContext, TAG, event.error)
        finish()
    }

    private fun show(tasks: List<TemplateProcessingSplitTask>) {
        findViewById<View>(R.id.progress).visibility = View.GONE
        val list = findViewById<LinearLayout>(R.id.similar_results)
        for (task in tasks) {
            // Tasks without a result or a path are skipped, so an effect that produced nothing
            // leaves no empty image.
            val path = task.result?.resultUri?.path ?: continue
            list.addView(ImageView(this).apply {
                contentDescription = task.template.title
                // The file is decoded at full size on the main thread.
                setImageBitmap(BitmapFactory.decodeFile(path))
            })
        }
    }

    companion object {
        val TAG: String = KtUtils.getTag2(SimilarResultActivityPortrait::class)
    }
}
