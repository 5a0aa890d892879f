/*
 * Profile tests covering the signed-in user's own feeds, another user's profile with its unfollow
 * dialog, user deep links, paged effects and a post author's avatar. Before each test, three posts
 * are seeded and user 7 is signed in; the asserted ids show that the posts get ids 1, 2 and 3 in
 * seeding order. Fragments are hosted in bare toolbar activities. Profile screens are built from
 * the intent their caller recorded, and their controllers are kept so that destroyProfiles can
 * tear them down after each test.
 */
package com.norvenia.photolab.community

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.menu.MenuBuilder
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import com.informe.halloween.R
import com.norvenia.photolab.activities.ToolbarActivity
import com.norvenia.photolab.activities.UserProfileActivity
import com.norvenia.photolab.activities.deeplink.DeepLinksActivity
import com.norvenia.photolab.client.CompositionAPI
import com.norvenia.photolab.fragments.FeedFragment
import com.norvenia.photolab.fragments.ProfilePagesFragment
import com.norvenia.photolab.fragments.UserEffectsFragment
import com.norvenia.photolab.models.DocModel
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.sync.SyncConfigService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @get:Rule
    val social = Social()

    class Host : ToolbarActivity()

    @Before
    fun posts() {
        assertTrue(SyncConfigService.sync(social.context))
        social.host.post(7, 100, null, "https://r.example/1.jpg", null)
        // Post 2 is by user 8 and bookmarked by user 7, which makes it the only item in user 7's
        // collection.
        social.host.post(8, 100, null, "https://r.example/2.jpg", null).bookmarks.add(7)
        social.host.post(7, 101, null, "https://r.example/3.jpg", null)
        // Sign-in comes last, so every screen below loads as user 7.
        social.signIn(7)
    }

    /**
     * The arguments must be set before commitNow, which creates the fragment at once; each call
     * builds its own host activity.
     */
    private fun <F : Fragment> show(fragment: F, args: Bundle): F {
        fragment.arguments = args
        Robolectric.buildActivity(Host::class.java).setup().get()
            .supportFragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commitNow()
        return fragment
    }

    /**
     * Reads the doc ids back in adapter order; the cast fails if an item is not a DocModel.
     */
    private fun FeedFragment.ids() = (0 until contentAdapter.itemCount).map { (contentAdapter.getItem(it) as DocModel).doc.id }

    /**
     * The feed type travels in the arguments bundle through its saveState.
     */
    private fun feedOf(type: FeedFragment.FeedType) = show(FeedFragment(), Bundle().apply { type.saveState(this) })

    private fun profileOf(user: CompositionAPI.User): UserProfileActivity {
        val caller = Robolectric.buildActivity(Host::class.java).setup().get()
        UserProfileActivity.start(caller, caller, user, FeedFragment.FeedType.USER)
        // Under Robolectric, start only records the intent on the caller, so the profile is built
        // from that intent by hand and its controller is kept for destroyProfiles.
        return Robolectric.buildActivity(UserProfileActivity::class.java, shadowOf(caller).nextStartedActivity).setup().also { started += it }.get()
    }

    private val started = mutableListOf<ActivityController<UserProfileActivity>>()

    /** A destroyed profile leaves the event bus and its loads, so nothing of it reaches a later test. */
    @After
    fun destroyProfiles() = started.forEach { runCatching { it.pause().stop().destroy() } }

    private inline fun <reified F : Fragment> UserProfileActivity.page(): F {
        val pages = supportFragmentManager.findFragmentById(R.id.content_frame) as ProfilePagesFragment
        // The pages sit in ProfilePagesFragment's child manager and can appear after creation, so
        // the wait is for one of type F; single() fails if there are several.
        waitFor("the profile's pages") { pages.childFragmentManager.fragments.any { it is F } }
        return pages.childFragmentManager.fragments.filterIsInstance<F>().single()
    }

    @Test
    fun myFeedACollectionAndAUsersFeedWithUnfollow() {
        val mine = feedOf(FeedFragment.FeedType.ME)
        val collection = feedOf(FeedFragment.FeedType.COLLECTION)
        waitFor("my posts and bookmarks") { mine.contentAdapter.itemCount == 2 && collection.contentAdapter.itemCount == 1 }
        // User 7's posts 3 and 1, with the higher id first; post 2 by user 8 is absent.
        assertEquals(listOf(3L, 1L), mine.ids())
        assertEquals(listOf(2L), collection.ids())

        val profile = profileOf(CompositionAPI.User().apply { uid = 8; username = "user8" })
        val feed = profile.page<FeedFragment>()
        waitFor("the user's posts") { feed.contentAdapter?.itemCount == 1 }
        assertEquals(listOf(2L), feed.ids())

        // The follow is written straight into the server's state so that the unfollow has
        // something to remove; confirming it must empty user 7's following set and finish the
        // profile.
        social.host.following(7).add(8)
        unfollowDialog(profile).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the unfollow") { profile.isFinishing }
        assertTrue(social.host.following(7).isEmpty())
    }

    private fun unfollowDialog(profile: UserProfileActivity): AlertDialog {
        // Runs the first toolbar menu item the way a tap would, then idles so that the dialog it
        // opens exists.
        profile.toolbar!!.menu.getItem(0).let { (profile.toolbar!!.menu as MenuBuilder).performItemAction(it, 0) }
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun aUsersLinkNamesTheUnfollowDialogOnlyWhenTheUserHasPosts() {
        // User 8 has a post and gets the named question in text1; user 9 has none, so that dialog
        // is expected to show no text1 text. The positive button must show in both cases.
        for ((uid, ask) in listOf(8 to "Unfollow user8?", 9 to null)) {
            val link = Robolectric.buildActivity(DeepLinksActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("photolab://user/$uid"))).setup().get()
            // The link activity finishes after forwarding, and the profile is then built from the
            // intent it started.
            waitFor("the link's screens") { link.isFinishing }
            val profile = Robolectric.buildActivity(UserProfileActivity::class.java, shadowOf(link).nextStartedActivity).setup().also { started += it }.get()
            val dialog = unfollowDialog(profile)
            assertEquals(ask, dialog.findViewById<TextView>(android.R.id.text1)?.text?.toString())
            assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isShown)
        }
    }

    @Test
    fun userEffectsPageByOffset() {
        // Twelve effects of user 8, ids 100001 to 100012: one full page of 10 and then 2 more.
        for (i in 1..12) social.host.addEffect(8, 100000L + i, "Effect $i")
        val profile = profileOf(CompositionAPI.User().apply { uid = 8; username = "user8" })
        val tabs = profile.findViewById<TabLayout>(R.id.tabs)
        // Tab 1 holds the effects page and is selected before the fragment is looked up.
        tabs.getTabAt(1)!!.select()
        val effects = profile.page<UserEffectsFragment>()
        waitFor("the first page") { effects.adapter.itemCount == 10 }
        waitFor("the count in the title") { tabs.getTabAt(1)!!.text == "Effects (10)" }

        // Scrolling far past the end loads the next page. Its request must carry offset 10, the
        // size of the first page, and the tab title must then count 12.
        effects.recyclerView.scrollBy(0, 100_000)
        waitFor("the second page") { effects.adapter.itemCount == 12 }
        assertEquals("Effect 12", (effects.adapter.getItem(11) as TemplateModel).title)
        assertEquals("Effects (12)", tabs.getTabAt(1)!!.text)
        assertEquals("10", social.server.received().last { it.path.endsWith("/effects") }.params()["offset"])
    }

    @Test
    fun aPostsAuthorOpensTheirProfile() {
        // Post 2 is by user 8, so its toolbar avatar must open user 8's profile with uid 8 in
        // EXTRA_UID and "user8" in EXTRA_TITLE.
        val post = social.openPost(2)
        val avatar = post.findViewById<View>(R.id.toolbar_avatar)
        assertEquals(View.VISIBLE, avatar.visibility)

        avatar.performClick()
        val profile = shadowOf(post).nextStartedActivity
        assertEquals(UserProfileActivity::class.java.name, profile.component!!.className)
        assertEquals(8 to "user8", profile.getIntExtra(Intent.EXTRA_UID, 0) to profile.getStringExtra(Intent.EXTRA_TITLE))
    }
}
