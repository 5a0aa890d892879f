/*
 * Checks that DeepLinkType.get maps a link's first path segment, including the short aliases "c",
 * "d", "fx" and "group", to its type, and returns null for a segment it has no type for.
 */
package com.norvenia.photolab.activities.deeplink

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeepLinkTypeTest {

    @Test
    fun typeSegmentsAndAliasesMapToTypes() {
        assertEquals(DeepLinkType.Related, DeepLinkType.get("c"))
        assertEquals(DeepLinkType.Combo, DeepLinkType.get("d"))
        assertEquals(DeepLinkType.User, DeepLinkType.get("user"))
        assertEquals(DeepLinkType.Template, DeepLinkType.get("fx"))
        assertEquals(DeepLinkType.Category, DeepLinkType.get("group"))
        assertNull(DeepLinkType.get("web_combo_builder"))
    }
}
