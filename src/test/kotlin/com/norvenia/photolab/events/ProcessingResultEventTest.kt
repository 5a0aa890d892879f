package com.norvenia.photolab.events

import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import com.norvenia.photolab.models.CompositionStep
import com.norvenia.photolab.models.ConstructorModel
import com.norvenia.photolab.models.ImageUriPair
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.utils.CoroutineOrThread
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProcessingResultEventTest {

    private fun template(id: Long, legacyId: String) =
        TemplateModel(id, legacyId, 3, "t", null, null, null, null, 1f, 1f, null, 0)

    private fun <T : Parcelable> roundTrip(value: T): T {
        val parcel = Parcel.obtain()
        try {
            parcel.writeParcelable(value, 0)
            parcel.setDataPosition(0)
            return parcel.readParcelable(javaClass.classLoader)!!
        } finally {
            parcel.recycle()
        }
    }

    private fun event(extras: Bundle?) = ProcessingResultEvent(
        7.0, template(1, "fx1"), Uri.parse("file:///cache/result.gif"),
        arrayListOf(ImageUriPair(Uri.parse("content://photo/1"), null, Uri.parse("https://h/src.jpg"), "1")), 2, extras,
        ProcessingResultEvent.Metadata(
            Uri.parse("https://h/result.gif"), "sig", "tag", "track",
            arrayListOf(CompositionStep(5, 2, template(2, "step"))),
            arrayListOf(Uri.parse("https://h/a.jpg"), Uri.parse("https://h/result.gif")),
            arrayListOf(template(1, "fx1"), template(3, "post"))
        )
    )

    @Test
    fun eventSurvivesAParcelWithAllItsFields() {
        val e = roundTrip(event(Bundle().apply { putParcelable("neuro_clean_style_result", event(null)) }))
        assertEquals(listOf(7.0, "fx1", "file:///cache/result.gif", ProcessingResultEvent.Kind.GIF, "https://h/src.jpg", 2),
            listOf(e.sessionId, e.template.legacyId, e.resultUri.toString(), e.kind, e.sourceImages()[0].remote.toString(), e.variantIndex))
        assertEquals(listOf("https://h/result.gif", "sig", "tag", "track", "step", 2, "post"),
            listOf(e.remoteUri.toString(), e.signature, e.tag, e.trackingInfo, e.compositionSteps[0].templateModel.legacyId,
                e.images.size, e.processedTemplates[1].legacyId))
        val inner = e.extras.getParcelable<ProcessingResultEvent>("neuro_clean_style_result")!!
        assertEquals("https://h/result.gif", inner.remoteUri.toString())
    }

    @Test
    fun constructorModelStaysOneThroughAParcel() {
        val context = RuntimeEnvironment.getApplication()
        val model = roundTrip<TemplateModel>(ConstructorModel(context, template(1, "fx1"), event(null), null, CoroutineOrThread(null)))
        model as ConstructorModel
        assertEquals(listOf("step", 0, listOf("/cache/result.gif"), "content://photo/1"),
            listOf(model.getStepLegacyId(0), model.analyticsActiveIndex, model.allResultsImagesPaths,
                model.originalModels[0].uriPair.source.uri.toString()))
    }
}
