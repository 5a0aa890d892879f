/*
 * Drives one server task and can be saved and restored. Data holds the task's inputs plus the
 * mutable task id, result URL and local result. fetchResultUri starts the task on its first call
 * and then polls, storing the result URL once the status is OK. downloadResult needs that URL; it
 * saves the file and builds the session's result event. The state property snapshots Data for
 * saving, and the ProcessorStateData constructor restores it with the task id, so polling resumes
 * without starting a second task.
 */
package com.norvenia.photolab.services.processing

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.util.Size
import com.norvenia.photo.opeapi.ImageProcessModel
import com.norvenia.photo.opeapi.exceptions.ImageUrlNotFound
import com.norvenia.photo.opeapi.exceptions.OpeApiException
import com.norvenia.photo.opeapi.retrofit.OpeApi
import com.norvenia.photo.opeapi.retrofit.answer
import com.norvenia.photolab.db.DbHelper
import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.exceptions.HttpException
import com.norvenia.photolab.models.AnalyticsInfo
import com.norvenia.photolab.models.CompositionModel
import com.norvenia.photolab.models.CompositionStep
import com.norvenia.photolab.models.CropNRotateModel
import com.norvenia.photolab.models.SizedImageUri
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.services.PostprocessingCacheCleanerService
import com.norvenia.photolab.utils.CoroutineOrThread
import com.norvenia.photolab.utils.network.OkHttpUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.io.File

/**
 * One processing task on the server over uploaded photos: asks for the effect, polls for the
 * result's url and downloads the result.
 */
class ProcessorState private constructor(
    private val context: Context,
    @JvmField val data: Data,
    private val coroutineOrThread: CoroutineOrThread
) {
    class Data(
        @JvmField val sessionId: Double,
        @JvmField val remoteUris: Array<ImageProcessModel>,
        @JvmField var resultUri: Uri?,
        @JvmField val templateModel: TemplateModel,
        @JvmField val secondTemplateModel: TemplateModel?,
        @JvmField val analyticsInfo: AnalyticsInfo,
        @JvmField val taskUris: Array<CropNRotateModel>,
        @JvmField val compositionSteps: ArrayList<CompositionStep>?,
        @JvmField val count: Int,
        @JvmField val pageIndex: Int,
        @JvmField val faceDetect: Boolean,
        @JvmField var resultImage: SizedImageUri?,
        @JvmField val extras: Bundle?,
        @JvmField val singleMode: Boolean,
        @JvmField val timestamp: Long,
        @JvmField var taskId: String?
    )

    /**
     * Null models are dropped, so indexes in the task fields count only the images present. A
     * missing analyticsInfo throws, and missing crops become an empty array.
     */
    constructor(
        context: Context, sessionId: Double, remoteUris: Array<ImageProcessModel?>, resultUri: Uri?,
        templateModel: TemplateModel, secondTemplateModel: TemplateModel?, analyticsInfo: AnalyticsInfo?,
        taskUris: Array<CropNRotateModel>?, compositionSteps: ArrayList<CompositionStep>?, count: Int,
        pageIndex: Int, faceDetect: Boolean, resultImage: SizedImageUri?, extras: Bundle?,
        singleMode: Boolean, timestamp: Long, coroutineOrThread: CoroutineOrThread
    ) : this(
        context, Data(
            sessionId, remoteUris.filterNotNull().toTypedArray(), resultUri, templateModel, secondTemplateModel,
            analyticsInfo!!, taskUris ?: emptyArray(), compositionSteps, count, pageIndex, faceDetect, resultImage, extras,
            singleMode, timestamp, null
        ), coroutineOrThread
    )

    /**
     * Restores a saved task: ratio is passed as the session id, singleMode is false, and the task
     * id carries over.
     */
    constructor(
        state: ProcessorStateData, context: Context, resultImage: SizedImageUri?, extras: Bundle?,
        coroutineOrThread: CoroutineOrThread
    ) : this(
        context, Data(
            state.ratio, state.remoteUris, state.resultUri, state.templateModel, state.secondTemplateModel,
            state.analyticsInfo, state.cropModels, state.compositionSteps, state.count, state.pageIndex,
            state.faceDetect, resultImage, extras, false, state.timestamp, state.taskId
        ), coroutineOrThread
    )

    /**
     * Uses the uptime clock, so processingTime is unaffected by wall-clock changes.
     */
    private val startTime = SystemClock.uptimeMillis()

    /** The time spent waiting for the result (400 ms per empty poll). */
    @JvmField
    var waitTime = 0L

    /**
     * A snapshot for saving. resultImage, extras and singleMode are left out; the first two come
     * back as arguments of the restoring constructor, and singleMode comes back as false.
     */
    val state: ProcessorStateData
        get() = ProcessorStateData(
            data.sessionId, data.count, data.timestamp, data.templateModel, data.secondTemplateModel,
            data.taskUris, data.analyticsInfo, data.pageIndex, data.compositionSteps, data.remoteUris,
            data.faceDetect, data.taskId, data.resultUri
        )

    fun processingTime(): Long = SystemClock.uptimeMillis() - startTime

    /** The result's url once the server has it, else null; the first call starts the task. */
    suspend fun fetchResultUri(): Uri? = withContext(Dispatchers.IO) {
        val api = OpeApi.create(context)
        // The first call posts the task and keeps its id in data; later calls, including those
        // after a restore, only poll.
        val taskId = data.taskId ?: api.process(taskFields()).answer().task_id!!.also { data.taskId = it }
        // Checked between starting the task and polling, so a cancelled session makes no further
        // request.
        coroutineOrThread.throwIfInterrupted()
        val answer = api.result(taskId).answer()
        // InProgress means poll again later, and OK also stores the URL that downloadResult
        // requires. image_not_found throws ImageUrlNotFound; any other status throws
        // OpeApiException.
        when (answer.status) {
            "InProgress" -> null
            "OK" -> Uri.parse(answer.result_url).also { data.resultUri = it }
            else -> throw if (answer.code == "image_not_found") ImageUrlNotFound(answer.description)
            else OpeApiException(answer.code, answer.description)
        }
    }

    private fun taskFields(): Map<String, String> {
        val template = data.templateModel
        // A composition's steps name their templates by id, which the catalog resolves.
        val templates = if (template is CompositionModel) {
            val byId = HashMap<Int, TemplateModel>()
            // Step ids are narrowed to int for the catalog lookup, and a step missing from the
            // catalog is sent by its own id. With steps 12 and 40 and only 12 known, the field is
            // 12's legacy id followed by 40.
            val ids = template.doc.steps.map { it.id.toInt() }
            DbHelper.getInstance(context).loadTemplateModels(ids.toIntArray(), byId)
            ids.map { byId[it]?.processingLegacyId ?: it.toString() }
        } else listOf(template.processingLegacyId)
        // Insertion order is kept, so templates comes first and each image's fields follow in
        // index order.
        val fields = linkedMapOf("templates" to templates.joinToString(","))
        data.remoteUris.forEachIndexed { i, model ->
            fields["image_url[$i]"] = model.original.uri.toString()
            // Crop, rotate and flip are sent only with a crop model, and crop only when it has a
            // rect; aspect is sent for every image. So image 0 without a crop model yields just
            // image_url[0] and aspect[0].
            model.cropNRotate?.let { crop ->
                crop.cropRect?.let { fields["crop[$i]"] = "${it.left},${it.top},${it.right},${it.bottom}" }
                fields["rotate[$i]"] = crop.rotateDegrees.toString()
                fields["flip[$i]"] = crop.flip.toString()
            }
            fields["aspect[$i]"] = model.aspect.toString()
        }
        return fields
    }

    /** Downloads the result into the cache and makes the session's result event of it. */
    suspend fun downloadResult(): ProcessingResultEvent = withContext(Dispatchers.IO) {
        // Must run only after fetchResultUri has returned a URL.
        val remote = data.resultUri!!
        // A session's own result goes to results, an effect applied to a result to the postprocessing cache.
        val dir = if (data.count == 0) "results" else PostprocessingCacheCleanerService.DIR
        // Named <session>_<last segment>. Session 1700.0 and a URL ending in abc.jpg give
        // 1700_abc.jpg, which is the prefix PostprocessingCacheCleanerService matches to delete
        // one session's files.
        val file = File(context.cacheDir, "$dir/${data.sessionId.toLong()}_${remote.lastPathSegment}")
        file.parentFile!!.mkdirs()
        OkHttpUtils.getClient(context).newCall(Request.Builder().url(remote.toString()).build()).execute().use { response ->
            if (response.code == 404) throw ImageUrlNotFound(remote.toString())
            if (!response.isSuccessful) throw HttpException(response.code, response.message)
            file.outputStream().use { response.body!!.byteStream().copyTo(it) }
        }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Reads only the header, to get the size without decoding the pixels.
        BitmapFactory.decodeFile(file.path, bounds)
        val local = Uri.fromFile(file)
        data.resultImage = SizedImageUri(local, Size(bounds.outWidth, bounds.outHeight))
        val metadata = ProcessingResultEvent.Metadata(
            remote, null, null, null, data.compositionSteps, arrayListOf(remote), arrayListOf(data.templateModel)
        )
        // The event points at the local file, while the remote URL stays in the metadata.
        ProcessingResultEvent(data.sessionId, data.templateModel, local, ArrayList(data.taskUris.map { it.uriPair }), 0, data.extras, metadata)
    }
}
