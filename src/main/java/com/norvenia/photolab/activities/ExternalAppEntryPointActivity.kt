/*
 * Takes an image shared, viewed or edited from another app and opens the constructor screen on it,
 * with the main screen underneath. onCreate reads the image Uri from the intent, then a coroutine
 * gets a local copy of the image. It reuses the recent-image cache when the entry is fresh, and
 * otherwise starts CacheAndUpload and waits for it. It then checks the local copy for faces and
 * builds the constructor intent. On success it starts the main and constructor screens together,
 * and in every case it finishes itself.
 */
package com.norvenia.photolab.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.norvenia.kbd.activities.KbdResultActivity
import com.norvenia.photolab.db.RecentImageSource
import com.norvenia.photolab.events.BaseEvent
import com.norvenia.photolab.fragments.WaitCacheNUploadDialogFragment
import com.norvenia.photolab.models.AnalyticsInfo
import com.norvenia.photolab.models.ImageUriPair
import com.norvenia.photolab.models.SizedImageUri
import com.norvenia.photolab.services.CacheAndUpload
import com.norvenia.photolab.services.FaceFinderService
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ExternalAppEntryPointActivity : BaseActivity() {

    override fun usesDefaultToolbar(): Boolean {
        return false
    }

    /**
     * Any result that comes back here closes this activity, whatever the request or result code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // SEND takes EXTRA_STREAM and keeps it only if it is a Uri, VIEW and EDIT use the intent
        // data, and any other action yields null.
        val uri = when (intent?.action) {
            Intent.ACTION_SEND -> intent?.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
            Intent.ACTION_VIEW, Intent.ACTION_EDIT -> intent?.data
            else -> null
        }

        // Without an image there is nothing to open, so no screen is started.
        if (uri == null) {
            finish()
            return
        }

        lifecycleScope.launch {
            try {
                // Cache lookup, caching and face detection all run on the IO dispatcher; only the
                // finished intent comes back to the main thread, where the activities are started.
                val newIntent = withContext(Dispatchers.IO) {
                    val recentSource = RecentImageSource.getInstance(this@ExternalAppEntryPointActivity)
                    var sizedImage: SizedImageUri? = null
                    // Reuse the recently cached image unless it is stale
                    if (!recentSource.isStale(uri, null, null)) {
                        sizedImage = recentSource.getSizedImageUri(uri)
                    }
                    val localImage = if (sizedImage != null) {
                        sizedImage
                    } else {
                        // When there is no fresh cached copy, caching is started under a new event
                        // id, with analytics built for the stub model action and the Cache stage.
                        val action = KbdResultActivity.STUB_MODEL
                        val analyticsInfo = AnalyticsInfo.create(action, AnalyticsEvent.ProcessingType.getProcessingType(this@ExternalAppEntryPointActivity, action))
                        val cacheAndUpload = CacheAndUpload.getInstance(applicationContext)
                        cacheAndUpload.startCaching(BaseEvent.createId(), ImageUriPair(uri, null, null, null), true, analyticsInfo, AnalyticsEvent.ProcessingStage.Cache)
                        // The map returned after waiting is keyed by the source Uri. A missing map
                        // or entry falls back to a second recent-source lookup, and if both miss,
                        // the IOException jumps to the catch block so nothing is started.
                        val sizedImages = cacheAndUpload.awaitCachedImages(WaitCacheNUploadDialogFragment.CACHE_WAIT_TIME)
                        var localSrcImageLoaded = sizedImages?.get(uri)
                        if (localSrcImageLoaded == null) {
                            localSrcImageLoaded = recentSource.getSizedImageUri(uri)
                        }
                        if (localSrcImageLoaded == null) {
                            throw IOException("Image loading error")
                        }
                        localSrcImageLoaded
                    }

                    val croppedUri = localImage.uri
                    // Face detection runs on the local cached copy, not on the other app's Uri.
                    val faceFound = FaceFinderService.hasFaces(this@ExternalAppEntryPointActivity, croppedUri, null)
                    val pair = ImageUriPair(uri, croppedUri, null, null)
                    // The extra carries 3 when faces are found and 0 otherwise.
                    val argFaceFound = if (faceFound) 3 else 0
                    ConstructorActivity.buildIntent(this@ExternalAppEntryPointActivity).apply {
                        putExtras(Bundle().apply {
                            putBoolean("extra_from_external_app", true)
                            putParcelable(ImageUriPair.EXTRA, pair)
                            putInt("extra_face_found", argFaceFound)
                        })
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    }
                }

                // MainActivity starts in a cleared task with the constructor intent above it, so
                // leaving the constructor returns to the main screen.
                ContextCompat.startActivities(this@ExternalAppEntryPointActivity, arrayOf(MainActivity.buildIntent(this@ExternalAppEntryPointActivity).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP), newIntent), null)
                overridePendingTransition(0, 0)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Reached both after a successful launch and after any caught exception.
            finish()
        }
    }
}
