package com.norvenia.photolab.activities

import android.net.Uri
import com.norvenia.photolab.community.waitFor
import com.norvenia.photolab.events.ProcessingResultEvent
import com.norvenia.photolab.models.ConstructorModel
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.utils.CoroutineOrThread
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConstructorActivityTest {
    @Test
    fun aResultWhoseImageIsGoneClosesTheConstructor() {
        val context = RuntimeEnvironment.getApplication()
        val template = TemplateModel(100, "sepia", 1, "Sepia", null, null, null, null, 1f, 1f, null, 0)
        val gone = Uri.parse("/nowhere/result.png")
        val event = ProcessingResultEvent(1.0, template, gone, null, 0, null,
            ProcessingResultEvent.Metadata(gone, null, null, null, null, arrayListOf(gone), null))
        val model = ConstructorModel(context, template, event, null, CoroutineOrThread(null))
        val intent = ConstructorActivity.createIntent(context).putExtra(TemplateModel.EXTRA, model)
        val activity = Robolectric.buildActivity(ConstructorActivity::class.java, intent).setup().get()

        waitFor("the constructor closes") { activity.isFinishing }
    }
}
