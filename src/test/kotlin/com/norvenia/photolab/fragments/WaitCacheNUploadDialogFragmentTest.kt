/*
 * Tests the dialog that waits for photos to be cached and uploaded before handing them back
 * through its Callback. One test points the server property at a local server that is already
 * closed, so the upload cannot connect and only onError may be called. The other blocks caching on
 * a latch while the screen is recreated, then releases it and expects the restored dialog to be
 * removed. Both reset the CacheAndUpload singleton before showing the dialog, so no work from
 * another test is reused.
 */
package com.norvenia.photolab.fragments

import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import com.norvenia.photolab.activities.ToolbarActivity
import com.norvenia.photolab.community.waitFor
import com.norvenia.photolab.models.CropNRotateModel
import com.norvenia.photolab.models.ImageUriPair
import com.norvenia.photolab.services.CacheAndUpload
import java.io.File
import java.util.concurrent.CountDownLatch
import localserver.LocalServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WaitCacheNUploadDialogFragmentTest {

    class Screen : ToolbarActivity()

    @Test
    fun aFailedUploadReportsTheErrorAndCompletesNothing() {
        /**
         * Port 0 lets the system pick a free port. Closing the server right away leaves a valid
         * URL that nothing answers.
         */
        val server = LocalServer.start(0)
        /**
         * Routes the app's server calls to the closed server through this system property; the
         * test clears it on its last line.
         */
        System.setProperty(LocalServer.PROPERTY, server.url())
        server.close()
        CacheAndUpload.instance = null
        val context = RuntimeEnvironment.getApplication()
        val file = File(context.filesDir, "photo.png")
        file.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val screen = Robolectric.buildActivity(Screen::class.java).setup().get()
        var completed: List<CropNRotateModel>? = null
        var error: Throwable? = null
        /**
         * The photo is a file URI of a real 4 by 4 PNG, so caching can read it and only the upload
         * fails.
         */
        val model = CropNRotateModel(ImageUriPair(Uri.fromFile(file), null, null, null))
        WaitCacheNUploadDialogFragment.show(screen, true, 1.0, arrayOf(model), object : WaitCacheNUploadDialogFragment.Callback {
            override fun onComplete(list: ArrayList<CropNRotateModel>) { completed = list }
            override fun onError(t: Throwable): Boolean { error = t; return false }
            override fun onBackPressed() = false
        })
        /**
         * The error arrives asynchronously, so the test polls for it.
         */
        waitFor("the error") { error != null }
        assertNull(completed)
        /**
         * After the error, onComplete has not been called and no added wait dialog is left on the
         * screen.
         */
        assertEquals(0, screen.supportFragmentManager.fragments.count { it is WaitCacheNUploadDialogFragment && it.isAdded })
        System.clearProperty(LocalServer.PROPERTY)
    }

    @Test
    fun aDialogRestoredByARecreatedScreenDoesNotStayForever() {
        CacheAndUpload.instance = null
        val context = RuntimeEnvironment.getApplication()
        val file = File(context.filesDir, "slow.png")
        file.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Nothing but the stream supplier registered below answers this URI. The supplier blocks
        // on the latch, which holds the caching step open until the test releases it.
        val uri = Uri.parse("content://photos.example/slow")
        val caching = CountDownLatch(1)
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { caching.await(); file.inputStream() }
        val controller = Robolectric.buildActivity(Screen::class.java).setup()
        WaitCacheNUploadDialogFragment.show(controller.get(), false, 1.0, arrayOf(CropNRotateModel(ImageUriPair(uri, null, null, null))), object : WaitCacheNUploadDialogFragment.Callback {
            override fun onComplete(list: ArrayList<CropNRotateModel>) {}
            override fun onError(t: Throwable) = false
            override fun onBackPressed() = false
        })
        // Idling runs the show transaction, so the dialog is part of the state the screen saves
        // when it is recreated.
        shadowOf(Looper.getMainLooper()).idle()

        // the screen turns while the photo is still being cached
        controller.recreate()
        // The latch is released only after recreate, so caching finishes while the restored copy
        // of the dialog is attached rather than the original.
        caching.countDown()

        // After recreate, controller.get() returns the new activity, so the check looks at the
        // restored fragment manager.
        waitFor("the restored dialog to go") {
            controller.get().supportFragmentManager.fragments.none { it is WaitCacheNUploadDialogFragment && it.isAdded }
        }
    }
}
