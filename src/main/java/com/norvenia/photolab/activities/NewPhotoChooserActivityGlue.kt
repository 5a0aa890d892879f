package com.norvenia.photolab.activities

import android.transition.Transition
import android.view.MenuItem
import android.view.ViewTreeObserver
import android.widget.PopupWindow
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import com.informe.halloween.R
import com.norvenia.photolab.fragments.InfoDialogFragment
import com.norvenia.photolab.models.CompositionModel
import com.norvenia.photolab.models.TemplateModel
import com.norvenia.photolab.utils.Utils
import com.norvenia.stickers.utils.UtilsCommon

/** The 3 s fallback of the chooser's lazy start. */
class NewPhotoChooserActivityLazyInitRunnable(private val activity: NewPhotoChooserActivity) : Runnable {
    override fun run() = activity.initPhotoChooser()
}

/** The lazy chooser starts when the shared element has arrived. */
class NewPhotoChooserActivityTransitionListener(private val activity: NewPhotoChooserActivity) : Transition.TransitionListener {
    override fun onTransitionEnd(transition: Transition) {
        transition.removeListener(this)
        activity.initPhotoChooser()
    }

    override fun onTransitionStart(transition: Transition) {}
    override fun onTransitionCancel(transition: Transition) = onTransitionEnd(transition)
    override fun onTransitionPause(transition: Transition) {}
    override fun onTransitionResume(transition: Transition) {}
}

/** Without transitions the lazy chooser starts after the first layout pass. */
class NewPhotoChooserActivityLayoutListener(
    private val activity: NewPhotoChooserActivity,
    private val observer: ViewTreeObserver
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        if (observer.isAlive) observer.removeOnGlobalLayoutListener(this)
        activity.initPhotoChooser()
    }
}

/** A dismissed star tutorial may be built again. */
class NewPhotoChooserActivityPopupDismissListener(private val activity: NewPhotoChooserActivity) : PopupWindow.OnDismissListener {
    override fun onDismiss() {
        activity.starTutorialPopup = null
    }
}

/**
 * The chooser's menu: bookmark (star, more_star), the effect's info and sound; other items go to
 * the listener the screen was given.
 */
class NewPhotoChooserActivityMenuItemClickListener(
    private val activity: NewPhotoChooserActivity,
    private val color: Int
) : Toolbar.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        if (UtilsCommon.isDead(activity)) return true
        val composition = activity.template as? CompositionModel
        when (item.itemId) {
            R.id.star, R.id.more_star -> {
                if (composition != null) activity.toggleBookmark(true, item.itemId == R.id.star, composition)
                return true
            }
            R.id.info -> {
                // the info of the composition's (first) effect, with the way to its combos
                val effect = composition?.templateModels?.firstOrNull()?.templateModel ?: return true
                InfoDialogFragment().apply { arguments = bundleOf(TemplateModel.EXTRA to effect, "parent_composition_id" to composition.id) }
                    .show(activity.supportFragmentManager, InfoDialogFragment.TAG)
                return true
            }
            R.id.sound_control -> {
                val on = NewPhotoChooserActivity.toggleSound()
                activity.videoPlayerManager?.setVolume(NewPhotoChooserActivity.getSoundVolume())
                item.setIcon(if (on) R.drawable.ic_sound_on_white else R.drawable.ic_sound_off_white)
                Utils.tintMenuItem(item, color)
                return true
            }
        }
        return activity.menuItemClickListener?.onMenuItemClick(item) ?: false
    }
}
