/*
 * Checks HistorySource against the app database. Each putAsync raises the template row's new_count
 * by one, deleteAsync removes the row, and every change notifies observers of historyUri. The
 * async calls are awaited with waitFor, which polls the table directly through newCount.
 */
package com.norvenia.photolab.db

import android.database.ContentObserver
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.models.config.Effect
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import com.norvenia.photolab.community.waitFor

@RunWith(RobolectricTestRunner::class)
class HistorySourceTest {

    private val context get() = RuntimeEnvironment.getApplication()

    /** new_count of the template's row, null when there is none. */
    private fun newCount(id: Long): Int? =
        DbImpl.getInstance(context).readableDatabase.query(
            "history_models", arrayOf("new_count"), "_id=? and type=?",
            arrayOf("$id", "${HistorySource.TYPE_TEMPLATE}"), null, null, null
        ).use { if (it.moveToFirst()) it.getInt(0) else null }

    @Test
    fun putCountsAndTellsObserversDeleteRemoves() {
        val changes = AtomicInteger()
        context.contentResolver.registerContentObserver(HistorySource.historyUri, false,
            object : ContentObserver(null) {
                override fun onChange(selfChange: Boolean) {
                    changes.incrementAndGet()
                }
            })
        // Effect id 501 is the id that newCount queries as _id.
        val template = TemplateModel(context, Effect().apply { id = 501; legacyId = "sepia" })

        HistorySource.putAsync(context, template)
        // Each step waits for both the count and the notification: count 1 with 1 change, count 2
        // with 2, then no row with 3.
        waitFor { newCount(501) == 1 && changes.get() == 1 }
        HistorySource.putAsync(context, template)
        waitFor { newCount(501) == 2 && changes.get() == 2 }
        HistorySource.deleteAsync(context, template)
        waitFor { newCount(501) == null && changes.get() == 3 }
    }
}
