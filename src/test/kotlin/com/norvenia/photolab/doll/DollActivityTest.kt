package com.norvenia.photolab.doll

import android.content.Intent
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.informe.halloween.R
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.models.config.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class DollActivityTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @After
    fun restore() {
        val json = context.resources.openRawResource(R.raw.default_config).bufferedReader().use { it.readText() }
        Settings.store(context, json, Settings.parse(json))
    }

    @Test
    fun dollTargetShowsTheStylesOfItsKeyAndMarksTheChosenOne() {
        val json = """{"doll_styles":{"k1":[{"id":7,"layouts":[{"result_combo_id":1}],"variants":[{"id":1,"result_combo_id":2}]},
            {"id":8,"layouts":[{"result_combo_id":3}],"variants":[]}],"k2":[{"id":9}]}}"""
        Settings.store(context, json, Settings.parse(json))
        val target = DollActivity.createTarget("k1", "web")
        assertTrue(DollActivity.isDoll(target) && DollActivity.isDollModel(target))
        val intent = Intent(context, DollActivity::class.java).putExtra(TemplateModel.EXTRA, target)
        val activity = Robolectric.buildActivity(DollActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val list = activity.supportFragmentManager.findFragmentByTag(DollStyleListFragment.TAG)!!.requireView() as RecyclerView
        list.measure(0, 0); list.layout(0, 0, 1000, 200)
        assertEquals(listOf("7", "8"), (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() })

        val style = Settings.getDollStyles(context, "k1")!![1]
        ViewModelProvider(activity)[DollViewModel::class.java].styleData.value = style
        shadowOf(Looper.getMainLooper()).idle()
        list.measure(0, 0); list.layout(0, 0, 1000, 200)
        assertEquals(listOf(false, true), (0 until list.childCount).map { list.getChildAt(it).isSelected })
    }
}
