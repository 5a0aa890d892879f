package com.norvenia.photolab.utils.web

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WebActionUriParserTest {

    private val seen = mutableListOf<String>()

    /**
     * Logs name, action and the id query parameter, then reports whether it handled the action.
     */
    private fun processor(name: String, handles: Boolean) = WebActionUriParser.ActionProcessor { action, uri ->
        seen += "$name:$action:${uri.getQueryParameter("id")}"
        handles
    }

    @Test
    fun bothFormsReachTheFirstProcessorThatHandlesTheAction() {
        // The null entry is passed over. c is never asked because b handles the action first.
        val multi = WebActionUriParser.MultiActionProcessor(processor("a", false), null, processor("b", true), processor("c", true))

        assertTrue(WebActionUriParser.processString("callback:pro?id=7", multi))
        assertTrue(WebActionUriParser.processUri(Uri.parse("callback://pro?id=8"), multi))
        assertFalse(WebActionUriParser.processString("https://banners.example/pro?id=9", multi))

        // a declines and b handles for each callback form. The https URL left no entry.
        assertEquals(listOf("a:pro:7", "b:pro:7", "a:pro:8", "b:pro:8"), seen)
    }
}
