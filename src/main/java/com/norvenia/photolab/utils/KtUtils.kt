/*
 * Runs a background computation on the Default dispatcher and hands its result to a callback on
 * the Main dispatcher. The overloads differ only in the scope they use: a lifecycle owner's scope,
 * GlobalScope, or a scope the caller passes in. runLoader and executeAsyncOnLifecycle both funnel
 * into the four-argument executeAsync, which does the work. The class also builds log tags from
 * class names, checks on each start whether a Uri's file exists, and fires fire-and-forget
 * runnables.
 */
package com.norvenia.photolab.utils

import android.net.Uri
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.norvenia.photolab.exceptions.ExternalStorageAbsent
import com.norvenia.stickers.utils.UtilsCommon
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class KtUtils {
    companion object {
        @JvmField
        val TAG = getTag(KtUtils::class)

        @JvmStatic
        fun <T : Any> getTag(kclass: KClass<T>): String {
            // Only the simple name is passed, so classes with the same simple name in different
            // packages get the same tag.
            return UtilsCommon.getTag(kclass.java.simpleName)
        }

        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun getTag2(kclass: KClass<*>): String = getTag(kclass as KClass<Any>)

        /** Loads a value off the main thread for the owner and delivers it while the owner lives. */
        @JvmStatic
        fun <R> runLoader(
            name: String,
            lifecycleOwner: LifecycleOwner,
            loader: () -> R,
            onPostExecute: OnPostExecute<R>
        ): Job = executeAsyncOnLifecycle(name, lifecycleOwner, loader, onPostExecute)

        @JvmStatic
        fun <R> executeAsyncOnLifecycle(
            name: String,
            lifecycleOwner: LifecycleOwner,
            doInBackground: () -> R,
            onPostExecute: OnPostExecute<R>
        ): Job {
            // lifecycleScope is cancelled when the owner is destroyed. doInBackground itself is
            // not suspending and still runs to completion, but the following withContext then
            // throws CancellationException, so onPostExecute is skipped.
            return executeAsync(name, lifecycleOwner.lifecycleScope, doInBackground, onPostExecute)
        }

        @JvmStatic
        fun <R> executeAsync(
            name: String,
            doInBackground: () -> R,
            onPostExecute: OnPostExecute<R>
        ): Job {
            // The job is tied to no lifecycle, so the callback runs even after the caller is gone
            // unless the returned Job is cancelled.
            return executeAsync(name, GlobalScope, doInBackground, onPostExecute)
        }

        @JvmStatic
        fun <R> executeAsync(
            name: String,
            scope: CoroutineScope,
            doInBackground: () -> R,
            onPostExecute: OnPostExecute<R>
        ): Job {
            return scope.launch(Dispatchers.Default + CoroutineName(name)) {
                val threadName = Thread.currentThread().name

                // An exception thrown here ends the coroutine before the callback and goes to the
                // scope's exception handling; it is never passed to onPostExecute.
                val res = doInBackground()

                withContext(Dispatchers.Main) {
                    val threadName = Thread.currentThread().name

                    onPostExecute.onPostExecute(res)
                }
            }
        }

        @JvmStatic
        fun checkFileExistsOnResume(
            lifecycleOwner: LifecycleOwner,
            uri: Uri,
            onResult: OnPostExecute<Throwable?>
        ) {
            lifecycleOwner.lifecycleScope.launch {
                // The block reruns each time the owner reaches STARTED and is cancelled when it
                // drops below, so onResult fires after every start, not just once.
                lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    val exception: IOException? = withContext(Dispatchers.IO) {
                        "checkFileExistsOnResume $uri [${Thread.currentThread().name}]"

                        // Null means the path names a regular file, so a directory also counts as
                        // an error; a missing file gives FileNotFoundException when storage is
                        // mounted, and ExternalStorageAbsent otherwise.
                        when {
                            File(uri.path).isFile -> null
                            UtilsCommon.isExternalStorageMounted() -> FileNotFoundException()
                            else -> ExternalStorageAbsent()
                        }
                    }

                    " checkFileExistsOnResume onResult $exception [${Thread.currentThread().name}]"

                    // This runs back on the lifecycle scope's main-thread dispatcher once
                    // withContext returns.
                    onResult.onPostExecute(exception)
                }
            }
        }

        @JvmStatic
        fun runAsync(runnable: Runnable) {
            // No Job is returned, so this work cannot be cancelled or awaited.
            GlobalScope.launch(Dispatchers.Default) {
                runnable.run()
            }
        }
    }

    /**
     * As a fun interface, it lets both Java and Kotlin callers pass a lambda.
     */
    fun interface OnPostExecute<T> {
        fun onPostExecute(value: T)
    }
}
