package com.norvenia.photolab.controls.coordinatorlayout

import android.view.View
import android.view.View.MeasureSpec
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.AppBarLayout
import com.norvenia.photolab.controls.coordinatorlayout.PhotoChooserOverlayOffsetChangedListener.State
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PhotoChooserOverlayOffsetChangedListenerTest {

    /** The photo chooser's camera preview switches on COLLAPSED and EXPANDED. */
    @Test
    fun statesFollowTheBarAndRepeatOnlyWhenAsked() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val bar = AppBarLayout(activity)
        bar.addView(View(activity), AppBarLayout.LayoutParams(-1, 100).apply {
            scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
        })
        bar.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED)
        val seen = mutableListOf<State>()
        val listener = PhotoChooserOverlayOffsetChangedListener(activity, false)
        listener.skipNotifyStatic = true
        listener.onStateChangeListener = PhotoChooserOverlayOffsetChangedListener.OnStateChangeListener { seen += it }

        for (offset in listOf(0, -40, -60, -100, -100, 0)) listener.onOffsetChanged(bar, offset)

        assertEquals(listOf(State.EXPANDED, State.IDLE, State.COLLAPSED, State.EXPANDED), seen)
        assertEquals(0, listener.verticalOffset)
    }
}
