/*
 * Tests of BlockedUserSource. Blocked uids are stored with putAsync, run to completion under
 * runBlocking. removeBlockedUsers then filters a doc list in place, and isBlockedUser exempts the
 * signed-in user's own uid.
 */
package com.norvenia.photolab.db

import com.norvenia.photolab.client.CompositionAPI
import com.norvenia.photolab.client.Profile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BlockedUserSourceTest {

    private val context get() = RuntimeEnvironment.getApplication()

    private fun doc(id: Long, uid: Int?) = CompositionAPI.Doc().apply {
        this.id = id
        user = CompositionAPI.User().apply { this.uid = uid }
    }

    @Test
    fun docsOfBlockedUsersAreFilteredOut() {
        runBlocking { BlockedUserSource.getInstance(context).putAsync(listOf(7, 9)) }
        // Docs 1 and 4 are by blocked users 7 and 9; doc 2 by user 8 and doc 3, which has no uid,
        // must both stay.
        val docs = mutableListOf<CompositionAPI.Doc?>(doc(1, 7), doc(2, 8), doc(3, null), doc(4, 9))

        BlockedUserSource.removeBlockedUsers(context, docs)

        // The same list is checked after the call, so it must have been changed in place, with
        // order kept.
        assertEquals(listOf(2L, 3L), docs.map { it!!.id })
    }

    @Test
    fun ownUidIsNeverBlocked() {
        runBlocking { BlockedUserSource.getInstance(context).putAsync(listOf(7)) }
        // Storing 7 as the own user id in Profile's preferences makes uid 7 both blocked and the
        // signed-in user.
        context.getSharedPreferences(Profile.PREFS_NAME, 0).edit().putInt(Profile.KEY_USER_ID, 7).commit()

        assertFalse(BlockedUserSource.isBlockedUser(context, 7))
    }
}
