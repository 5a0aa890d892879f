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
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class KtUtilsTest {

    private class Owner : LifecycleOwner {
        val registry = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
        override fun getLifecycle(): Lifecycle = registry
    }

    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun resultReachesTheOwnerOnTheMainThreadButNotAfterItIsDestroyed() {
        var got: String? = null
        var onMain = false
        KtUtils.executeAsyncOnLifecycle("t", Owner(), { "done" }) {
            got = it
            onMain = Looper.myLooper() == Looper.getMainLooper()
        }
        idleUntil { got != null }
        assertEquals("done", got)
        assertEquals(true, onMain)

        val gone = Owner()
        val release = CountDownLatch(1)
        var late: String? = null
        val job = KtUtils.executeAsyncOnLifecycle("t2", gone, { release.await(); "late" }) { late = it }
        gone.registry.currentState = Lifecycle.State.DESTROYED
        release.countDown()
        idleUntil { job.isCompleted }
        assertNull(late)
    }
}
