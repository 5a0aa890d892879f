package com.norvenia.photolab.services.download

import android.net.Uri
import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloadUniqueIdTest {

    private fun id(time: Long, style: String) = DownloadUniqueId(Uri.parse("file:///r.jpg"), "share",
        Bundle().apply { putLong("last_action_time", time); putString("style", style) })

    @Test
    fun sameDownloadWhateverItsActionTimeAndComparingKeepsTheExtras() {
        val a = id(1L, "x")
        val b = id(2L, "x")
        assertEquals(a, b)
        assertNotEquals(a, id(1L, "y"))
        // The ignored key is left in both bundles.
        assertTrue(a.extras!!.containsKey("last_action_time") && b.extras!!.containsKey("last_action_time"))
    }
}
