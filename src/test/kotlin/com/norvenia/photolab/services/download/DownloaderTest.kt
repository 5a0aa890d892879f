/*
 * Checks that DownloadViewModel copies a cached file into public Pictures under a timestamped
 * name. A second save of the same id returns the existing file instead of copying again. Once that
 * file is deleted, a new copy is made, while DownloadedStorage still records the id once.
 */
package com.norvenia.photolab.services.download

import android.net.Uri
import android.os.Environment
import org.robolectric.RuntimeEnvironment
import com.norvenia.photolab.community.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloaderTest {

    @Test
    fun savedIntoPicturesOnceAndFoundAgainThenSavedAfreshWhenDeleted() {
        val app = RuntimeEnvironment.getApplication()
        // Three known bytes let the copy be compared byte for byte.
        val result = File(app.cacheDir, "result.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val model = DownloadViewModel(app)
        val id = DownloadUniqueId(Uri.fromFile(result))
        // Every save uses the same DownloadUniqueId, built from the file's URI.
        val save = { model.download(DownloadInputData(id, null, false, false, null)) }

        save()
        waitFor("the saved file") { model.resultLiveData.value != null }
        val saved = File(model.resultLiveData.value!!.uri.path!!)
        val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        assertEquals(pictures, saved.parentFile)
        assertEquals(listOf(1, 2, 3), saved.readBytes().map { it.toInt() })
        // Eight digits, underscore, six digits: the saved name embeds a timestamp.
        assert(saved.name.matches(Regex("ArtBot_\\d{8}_\\d{6}\\.jpg")))

        // Cleared so each wait sees only the result of the next save.
        model.resultLiveData.value = null
        save()
        waitFor("the same file") { model.resultLiveData.value != null }
        assertEquals(saved.path, model.resultLiveData.value!!.uri.path)
        // The repeat save added no file.
        assertEquals(1, pictures.listFiles()!!.size)

        saved.delete()
        model.resultLiveData.value = null
        save()
        waitFor("a new file") { model.resultLiveData.value != null }
        assert(File(model.resultLiveData.value!!.uri.path!!).exists())
        // Three saves of the same id leave one record of it.
        assertEquals(1, DownloadedStorage.getInstance().ids.count { it == id })
    }
}
