/*
 * Runs SyncConfigService.sync against the local config host. Results are checked through the
 * config id, Settings search keywords and the catalog read back from DbHelper. A failed fetch must
 * return false and leave the earlier sync's data in place.
 */
package com.norvenia.photolab.sync

import com.norvenia.photolab.community.Social
import com.norvenia.photolab.db.DbHelper
import com.norvenia.photolab.models.CategoryModel
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.models.config.Settings
import localserver.ConfigHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SyncConfigServiceTest {

    private val context get() = RuntimeEnvironment.getApplication()
    @get:Rule
    val social = Social()
    private val server get() = social.server

    /**
     * Reads the content list for a category or non-category id and maps each row to its legacyId.
     * Any row that is neither a TemplateModel nor a CategoryModel fails the cast.
     */
    private fun legacyIds(isCategory: Boolean, id: Int) =
        DbHelper.readContentList(context, DbHelper.getInstance(context).getContentCursor(isCategory, id))
            .map { (it as? TemplateModel)?.legacyId ?: (it as CategoryModel).legacyId }

    @Test
    fun fetchedConfigFillsSettingsAndCatalog() {
        assertTrue(SyncConfigService.sync(context))

        // A single request is made, for the prod config path.
        assertEquals("/v1/prod.json", server.received().single().path)
        assertEquals("prod-1", SyncConfigService.getConfigId(context))
        assertEquals("sky, clouds", Settings.getSearchKeywords(context)!!["sky_changer"])
        // The non-category list with id 1 holds the two entries in this order.
        assertEquals(listOf("classic", "sky"), legacyIds(false, 1))
        assertEquals(listOf("sunset_sky", "mono"), legacyIds(true, 11))
    }

    @Test
    fun failedFetchKeepsWhatWasStored() {
        assertTrue(SyncConfigService.sync(context))
        // From now on, the config host answers with status 503.
        server.host<ConfigHost>(ConfigHost.NAME).failWith = 503

        // sync reports the failed fetch as false.
        assertFalse(SyncConfigService.sync(context))

        assertEquals("prod-1", SyncConfigService.getConfigId(context))
        // Catalog data from the first sync is still readable.
        assertEquals(listOf("sepia", "mono"), legacyIds(true, 10))
    }
}
