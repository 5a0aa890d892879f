package unnamed

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import com.norvenia.photolab.fragments.WebTabFragment

/** The web tab's error text, bounced down, settles back in place. */
class ErrorAnimatorListener(private val fragment: WebTabFragment) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        fragment.errorText?.translationY = 0f
    }
}
