package com.norvenia.photolab.services

import android.content.Context
import com.norvenia.photolab.utils.KtUtils
import java.io.File

/**
 * Deletes, in the background, the files of the postprocessing cache: the results of effects applied
 * to a result (postprocessing, similar results, constructor steps), which ProcessorState downloads
 * into the cache's DIR; a session's, or with a null session every session's.
 */
object PostprocessingCacheCleanerService {
    const val DIR = "postprocessing"

    @JvmStatic
    fun start(context: Context, sessionId: Double?) {
        val dir = File(context.applicationContext.cacheDir, DIR)
        KtUtils.runAsync {
            dir.listFiles()?.filter { sessionId == null || it.name.startsWith("${sessionId.toLong()}_") }?.forEach { it.delete() }
        }
    }
}
