package com.norvenia.photolab.controls.tutorial

import android.view.View
import android.widget.PopupWindow
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShowPopupRunnableTest {

    /** The photo chooser queues a tutorial for its next resume by removing it, then adding it. */
    @Test
    fun pendingTasksHoldATutorialOnce() {
        val context = RuntimeEnvironment.getApplication()
        fun runnable(key: String) = View(context).let { ShowPopupRunnable(PopupWindow(it), it, View(context), key, true) }
        val tasks = mutableListOf<Runnable>()

        for (r in listOf(runnable("star"), runnable("star"), runnable("move"))) {
            tasks.remove(r)
            tasks.add(r)
        }

        assertEquals(listOf("star", "move"), tasks.map { (it as ShowPopupRunnable).key })
    }
}
