/*
 * Checks that the teaser of a Pro composition leads to buying the Pro subscription. The test syncs
 * the config, seeds a "pro" post and an ordinary post, hosts ProCompositionFragment in a bare
 * toolbar activity and waits for its feed. It then clicks the button of the first row and compares
 * the SKU of the one billing flow launched by that click.
 */
package com.norvenia.photolab.community

import android.os.Bundle
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.informe.halloween.R
import com.norvenia.photolab.activities.BaseActivity
import com.norvenia.photolab.activities.ToolbarActivity
import com.norvenia.photolab.fragments.ProCompositionFragment
import com.norvenia.photolab.models.CompositionModel
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.sync.SyncConfigService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProComboTest {
    @get:Rule
    val social = Social()

    /**
     * An empty ToolbarActivity subclass, used only for its content_frame container.
     */
    class Host : ToolbarActivity()

    @Test
    fun teaserButtonReachesThePurchase() {
        assertTrue(SyncConfigService.sync(social.context))
        val combo = social.host.post(3, 102, null, "https://r.example/1.jpg", "pro")
        social.host.post(4, 100, null, "https://r.example/2.jpg", null)
        val teaser = ProCompositionFragment().apply {
            // The fragment gets the Pro doc as the app's client parses it, wrapped in a
            // CompositionModel under TemplateModel.EXTRA.
            arguments = Bundle().apply { putParcelable(TemplateModel.EXTRA, CompositionModel(social.context, social.apiDoc(combo.id), "test")) }
        }
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        host.supportFragmentManager.beginTransaction().replace(R.id.content_frame, teaser).commitNow()
        // Both seeded posts must be in the content adapter and the header must have its feed
        // before the click, otherwise row 0 may not be bound yet.
        waitFor("the teaser feed") { teaser.mContentAdapter.itemCount == 2 && teaser.mHeaderAdapter.hasFeed }
        // Launches are counted before the click so that drop(before) keeps only the launches it
        // caused; single() fails on none or on several.
        val before = BillingClient.launchedForTest().size

        val list = teaser.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(android.R.id.button1).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // The SKU must be BaseActivity.PRO_SUBSCRIPTION.
        assertEquals(BaseActivity.PRO_SUBSCRIPTION, BillingClient.launchedForTest().drop(before).single().sku)
    }
}
