package com.norvenia.photolab.doll

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.norvenia.photolab.events.BaseEvent
import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.models.CropNRotateModel
import com.norvenia.photolab.models.config.Settings
import java.util.concurrent.ConcurrentHashMap

/**
 * The doll screen's state: its styles, the selected style, variant and layout, and the user's
 * photo processed by them (resources); processing runs on loadThread.
 */
class DollViewModel(application: Application) : AndroidViewModel(application) {
    @JvmField
    val context: Context = application
    @JvmField
    val styleData = MutableLiveData<Settings.Doll.Style?>()
    @JvmField
    val resourcesState = MutableLiveData<DollResourcesState?>()
    /** The photo processed by the current variant (its result). */
    @JvmField
    val sourceState = MutableLiveData<DollResourcesState?>()
    @JvmField
    var styles: List<Settings.Doll.Style> = emptyList()
    @JvmField
    var currentVariant: Settings.Doll.StyleVariant? = null
    /** The variant last picked for each style id. */
    @JvmField
    val selectedVariantIds = HashMap<Int, Int>()
    /** The layout shown first. */
    @JvmField
    var initialCombo: Settings.Doll.Layout? = null
    private var currentLayout: Settings.Doll.Layout? = null
    @JvmField
    val resourceCache: MutableMap<List<Int>, ProcessingResultEvent> = ConcurrentHashMap()
    @JvmField
    @Volatile
    var loadThread: Thread? = null
    @JvmField
    var analyticsId: String? = null
    @JvmField
    var photo: CropNRotateModel? = null
    @JvmField
    val sessionId = BaseEvent.newSessionId()

    fun getCurrentStyle(): Settings.Doll.Style? = styleData.value

    fun getCurrentCombo(): Settings.Doll.Layout? = currentLayout

    /** The style rows: each style with its current variant. */
    fun getStyleResources(): List<DollStyleResources> = styles.map { DollStyleResources(it, it.getVariant(selectedVariantIds[it.id])) }

    /** Shows the layout: the photo processed by the current variant, then by the layout. */
    fun setLayout(layout: Settings.Doll.Layout) {
        currentLayout = layout
        if (initialCombo == null) initialCombo = layout
        resourcesState.value = DollResourcesState.loading(getStyleResources())
        cancelLoad()
        loadThread = Thread(::loadLayout, "VM-DollViewModl")
        loadThread!!.start()
    }

    /** On loadThread: processes the current layout and publishes it, or the error, unless the load was cancelled. */
    fun loadLayout() {
        val state = try {
            val variant = listOf(currentVariant!!.resultComboId)
            val result = DollProcessor.getResult(this, variant + currentLayout!!.resultComboId)
            sourceState.postValue(DollResourcesState.success(null, resourceCache[variant]))
            DollResourcesState.success(getStyleResources(), DollLayoutResources(result))
        } catch (e: Throwable) {
            DollResourcesState.error(getStyleResources(), e)
        }
        if (loadThread === Thread.currentThread()) resourcesState.postValue(state)
    }

    fun cancelLoad() {
        loadThread?.interrupt()
        loadThread = null
    }

    override fun onCleared() = cancelLoad()
}
