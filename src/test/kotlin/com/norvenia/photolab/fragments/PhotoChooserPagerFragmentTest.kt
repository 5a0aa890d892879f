/*
 * Robolectric tests for the photo chooser's pager fragment, hosted in a
 * ConstructorPhotoChooserFragment on a toolbar screen that collects every picked URI in order. A
 * fake media provider serves image rows from the shared rows list. The before step fills that list
 * with three small PNG files whose content URIs resolve to those files, and it clears the
 * recent-image table and the cache singleton. The tests cover the mixed recent and device list,
 * the storage permission prompt, album filtering, paged web search against the Social rule's
 * server, and drag ordering for a multi-photo template. Each test waits for the list's item count,
 * then lays the list out so its view holders exist for clicks.
 */
package com.norvenia.photolab.fragments

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore.Images.Media
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import androidx.core.os.bundleOf
import androidx.core.util.Pair
import androidx.recyclerview.widget.RecyclerView
import com.informe.halloween.R
import com.norvenia.photolab.activities.ToolbarActivity
import com.norvenia.photolab.community.Social
import com.norvenia.photolab.community.waitFor
import com.norvenia.photolab.db.RecentImageSource
import com.norvenia.photolab.models.CropNRotateModel
import com.norvenia.photolab.models.ImageUriPair
import com.norvenia.photolab.services.CacheAndUpload
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.utils.PermissionHelper
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhotoChooserPagerFragmentTest {

    /** The device's image store: rows of (id, date, album id, album name, file). */
    class MediaProvider : ContentProvider() {
        override fun onCreate() = true
        /**
         * Returns only the requested columns, in the order of rows. Thumbnail queries get an empty
         * cursor. Any query with a selection is filtered on args[0] as the bucket id, whatever the
         * selection text says.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
            val cursor = MatrixCursor(projection)
            if (uri.path!!.contains("thumbnails")) return cursor
            for (row in rows) {
                // A caller that passes a selection must also pass the bucket id as args[0].
                if (selection != null && row[Media.BUCKET_ID] != args!![0]) continue
                // Columns a row lacks come out as null, because the map lookup returns null for
                // them.
                cursor.addRow(projection!!.map { row[it] })
            }
            return cursor
        }
        override fun getType(uri: Uri) = "image/png"
        /**
         * The provider is read-only: insert returns no URI, and delete and update report zero
         * rows.
         */
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /**
     * Both the single and the multi-select callbacks append the source URIs to picked in call
     * order, so the tests can compare the whole sequence.
     */
    class Screen : ToolbarActivity(), PhotoChooserPagerFragment.PhotoChooserListener {
        val picked = mutableListOf<Uri>()
        override fun onImageSelected(models: List<CropNRotateModel>, source: String?, view: ImageView?, position: Int, tab: String?, filter: String?, category: String?) {
            picked += models.map { it.uriPair.source.uri }
        }
        override fun onImagesSelected(models: List<CropNRotateModel>, vararg transition: Pair<View, String>) {
            picked += models.map { it.uriPair.source.uri }
        }
    }

    companion object {
        /**
         * Kept in the companion because Robolectric builds the provider itself; the before step
         * clears it, so rows do not carry over between tests.
         */
        val rows = mutableListOf<Map<String, Any?>>()
    }

    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * A single-photo template, with flags 0.
     */
    private val template = TemplateModel(7, "fx7", 1, "Fx", null, null, null, null, 1f, 1f, null, 0)

    @get:Rule
    val social = Social()
    private val server get() = social.server

    @Before
    fun images() {
        rows.clear()
        // Dropping the singleton gives each test a fresh CacheAndUpload, so images cached earlier
        // do not count as recent.
        CacheAndUpload.instance = null
        // Empties the recent table, so only images cached within the test appear as recent
        // entries.
        RecentImageSource.getInstance(context).dbHelper.writableDatabase.delete("recent", null, null)
        // Three images are created. Ids 1 and 2 are in bucket 1 (Camera) and id 3 is in bucket 2
        // (Trip). DATE_MODIFIED is 100, 99 and 98, so id 1 is the newest.
        listOf("Camera" to "1", "Camera" to "1", "Trip" to "2").forEachIndexed { i, (album, bucket) ->
            val file = File(context.filesDir, "img$i.png")
            file.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            rows += mapOf(Media._ID to (i + 1L), Media.DATE_MODIFIED to (100L - i), Media.BUCKET_ID to bucket,
                Media.BUCKET_DISPLAY_NAME to album)
            // Lets the content resolver open each media URI as its PNG file, so decoding and
            // caching read real bytes.
            shadowOf(context.contentResolver).registerInputStreamSupplier(uri(i + 1L)) { file.inputStream() }
        }
        // Registers the provider under the media authority, which the EXTERNAL_CONTENT_URI queries
        // resolve to.
        Robolectric.setupContentProvider(MediaProvider::class.java, "media")
    }

    /**
     * Builds the visible screen and adds the chooser with the template through commitNow, so the
     * pager fragment exists when getPagerFragment is called.
     */
    private fun open(template: TemplateModel = this.template): kotlin.Pair<Screen, PhotoChooserPagerFragment> {
        val screen = Robolectric.buildActivity(Screen::class.java).setup().visible().get()
        val chooser = ConstructorPhotoChooserFragment().apply { arguments = bundleOf(TemplateModel.EXTRA to template) }
        screen.supportFragmentManager.beginTransaction().add(R.id.content_frame, chooser).commitNow()
        return screen to chooser.getPagerFragment()!!
    }

    /**
     * Waits until the adapter holds count items, then measures and lays the list out at 300 by
     * 900. Without this layout, findViewHolderForAdapterPosition would return null for the items
     * about to be clicked.
     */
    private fun items(fragment: PhotoChooserPagerFragment, count: Int): RecyclerView {
        waitFor("$count items") { fragment.list.adapter!!.itemCount == count }
        fragment.list.measure(0, 0)
        fragment.list.layout(0, 0, 300, 900)
        return fragment.list
    }

    private fun uri(id: Long) = ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, id)

    @Test
    fun listsTheRecentAndTheDeviceImagesAndPickingOneGoesToTheHost() {
        shadowOf(context).grantPermissions(PermissionHelper.STORAGE_PERMISSION)
        val cache = CacheAndUpload.getInstance(context)
        // Caches image 3 beforehand, so it becomes a recent image. awaitAll limits the wait to
        // 5000 ms and must report that the caching finished.
        cache.startCaching(1.0, ImageUriPair(uri(3), null, null, null), true, null, AnalyticsEvent.ProcessingStage.Cache)
        assertTrue(cache.awaitAll(5000))
        val (screen, fragment) = open()
        // Four items: the recent image 3 first, then the three device images newest first (1, 2,
        // 3). So position 0 gives image 3 and position 2 gives image 2.
        val list = items(fragment, 4)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertEquals(listOf(uri(3), uri(2)), screen.picked)
    }

    @Test
    fun withoutStoragePermissionTheItemAsksAndGrantingListsTheImages() {
        val (screen, fragment) = open()
        // Without the permission the list holds a single item, and its button1 requests storage
        // access.
        val list = items(fragment, 1)
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(android.R.id.button1).performClick()
        val request = shadowOf(screen).lastRequestedPermission
        assertEquals(PermissionHelper.STORAGE_PERMISSION, request.requestedPermissions.single())
        shadowOf(context).grantPermissions(PermissionHelper.STORAGE_PERMISSION)
        // The test grants the permission itself, then calls the screen's result handler with the
        // recorded request code and permissions.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // After the grant, the three device images load, and no recent entry exists because the
        // cache and the recent table were reset.
        items(fragment, 3)
    }

    @Test
    fun choosingAnAlbumListsOnlyItsImages() {
        shadowOf(context).grantPermissions(PermissionHelper.STORAGE_PERMISSION)
        val (screen, fragment) = open()
        fragment.tabs.getTabAt(PhotoChooserPagerFragment.TAB_ALBUMS)!!.select()
        // Two albums, Camera and Trip. Position 1 is Trip, whose only image is id 3.
        val albums = items(fragment, 2)
        albums.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val list = items(fragment, 1)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(listOf(uri(3)), screen.picked)
        // Back pressed while inside an album is consumed by the fragment, which returns true.
        assertTrue(fragment.onBackPressed())
    }

    @Test
    fun aTypedSearchGetsItsNextPageAtTheEndOfTheListAndAnEmptyOneAsksNothing() {
        val (_, fragment) = open()
        fragment.tabs.getTabAt(PhotoChooserPagerFragment.TAB_SEARCH)!!.select()
        fragment.searchQuery.setText("sea")
        fragment.searchQuery.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // The first page brings 40 results. Scrolling far past the end asks for the next page,
        // which brings the list to 80.
        items(fragment, 40).scrollBy(0, 100_000)
        items(fragment, 80)
        val searches = { server.received().filter { it.path == "/images/search" } }
        // The first search request has no offset parameter; the second has offset 40, the number
        // of results already listed.
        assertEquals(listOf(null, "40"), searches().map { it.params()["offset"] })

        // An empty query empties the list and sends no request, so the number of search calls
        // stays at 2.
        fragment.searchQuery.setText("")
        fragment.searchQuery.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        items(fragment, 0)
        assertEquals(2, searches().size)
    }

    @Test
    fun aMultiPhotoEffectGetsTheChosenPhotosInTheOrderDraggedTo() {
        shadowOf(context).grantPermissions(PermissionHelper.STORAGE_PERMISSION)
        val multi = TemplateModel(8, "fx8", 1, "Duo", null, null, null, null, 1f, 1f, null, TemplateModel.FLAG_MULTI)
        val (screen, fragment) = open(multi)
        // With no recent images here, positions 0 and 1 are device images 1 and 2 (DATE_MODIFIED
        // 100 and 99).
        val list = items(fragment, 3)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // For a multi-photo template, taps only add photos to the chosen strip; nothing reaches
        // the listener until the process button is clicked.
        assertTrue(screen.picked.isEmpty())
        val chosen = fragment.requireView().findViewById<RecyclerView>(R.id.photo_chooser_selected)
        // Laying out the chosen strip binds its two holders, so they can be dragged.
        chosen.measure(0, 0)
        chosen.layout(0, 0, 600, 100)
        val first = chosen.findViewHolderForAdapterPosition(0)!!
        val drag = fragment.multiSelectAdapter.dragCallback
        // Moving the first chosen photo (image 1) onto the second puts it after image 2. clearView
        // ends the drag, and idling runs any posted update before processing, so the result is [2,
        // 1].
        drag.onMove(chosen, first, chosen.findViewHolderForAdapterPosition(1)!!)
        drag.clearView(chosen, first)
        shadowOf(Looper.getMainLooper()).idle()
        fragment.requireView().findViewById<View>(R.id.photo_chooser_process).performClick()
        assertEquals(listOf(uri(2), uri(1)), screen.picked)
    }
}
