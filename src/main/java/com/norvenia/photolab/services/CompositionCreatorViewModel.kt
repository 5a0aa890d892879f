/*
 * Exposes the outcome of publishing through result, a read-only view of composition. create runs
 * the server call on the IO dispatcher and then stores a single StatedData: OK with the new
 * composition and progress 100, or ERROR with the exception and progress 0.
 */
package com.norvenia.photolab.services

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.norvenia.photolab.client.RestClient
import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.exceptions.ErrorServerResponse
import com.norvenia.photolab.livedata.StatedData
import com.norvenia.photolab.models.CompositionModel
import com.norvenia.photolab.models.Fixed
import com.norvenia.photolab.models.TemplateModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

/** Posts a processing result to the community: the created composition, or the error, arrives in result. */
class CompositionCreatorViewModel(application: Application) : AndroidViewModel(application) {

    val composition = MutableLiveData<StatedData<CompositionModel>>()
    val result: LiveData<StatedData<CompositionModel>> get() = composition
    @JvmField
    var job: Job? = null

    /** Creates the doc of the result (its uploaded copy, remoteUri) made with the template. */
    suspend fun create(extras: Bundle?, description: String?, event: ProcessingResultEvent, fixed: Fixed,
                       app: Application, template: TemplateModel) {
        val state = try {
            val response = withContext(Dispatchers.IO) {
                RestClient.getClient(app).create(template.id, event.remoteUri.toString(), description, null).execute()
            }
            // A non-successful answer becomes ErrorServerResponse, so it lands in the ERROR state
            // just like a network failure.
            if (!response.isSuccessful) throw ErrorServerResponse(response)
            StatedData(StatedData.State.OK, CompositionModel(app, response.body()!!, "create"), null, 100, null)
        } catch (e: Exception) {
            // Cancellation must propagate; otherwise a cancelled scope would post an ERROR state.
            if (e is kotlinx.coroutines.CancellationException) throw e
            StatedData<CompositionModel>(StatedData.State.ERROR, null, e, 0, null)
        }
        // Set after withContext returns, on the caller's dispatcher. LiveData's value setter needs
        // the main thread, so create must be called from a main-thread coroutine.
        composition.value = state
    }
}
