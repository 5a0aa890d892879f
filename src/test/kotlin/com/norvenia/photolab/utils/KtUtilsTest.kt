/*
 * Checks KtUtils.executeAsyncOnLifecycle. The background block's value reaches the callback on the
 * main looper while the owner is alive. If the owner is destroyed before the block finishes, the
 * value is dropped.
 */
package com.norvenia.photolab.utils

import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import com.norvenia.photolab.community.waitFor

@RunWith(RobolectricTestRunner::class)
class KtUtilsTest {

    /**
     * The registry starts RESUMED, so results are delivered unless the test moves it to DESTROYED.
     */
    private class Owner : LifecycleOwner {
        val registry = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
        override fun getLifecycle(): Lifecycle = registry
    }

    @Test
    fun resultReachesTheOwnerOnTheMainThreadButNotAfterItIsDestroyed() {
        var got: String? = null
        var onMain = false
        // Records the value and whether the callback ran on the main looper.
        KtUtils.executeAsyncOnLifecycle("t", Owner(), { "done" }) {
            got = it
            onMain = Looper.myLooper() == Looper.getMainLooper()
        }
        waitFor { got != null }
        assertEquals("done", got)
        assertEquals(true, onMain)

        val gone = Owner()
        val release = CountDownLatch(1)
        var late: String? = null
        // The latch holds the block until the owner is destroyed, so the value is ready only
        // afterwards. The returned job lets the test wait for completion.
        val job = KtUtils.executeAsyncOnLifecycle("t2", gone, { release.await(); "late" }) { late = it }
        gone.registry.currentState = Lifecycle.State.DESTROYED
        release.countDown()
        waitFor { job.isCompleted }
        // The callback never ran for the destroyed owner.
        assertNull(late)
    }
}
