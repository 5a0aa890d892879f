package unnamed

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.norvenia.photolab.activities.MainBaseActivity

/**
 * Refreshes the main screen's toolbar menu each time it comes back, since signing in or out on
 * another screen changes its items and the profile header.
 */
class ToolbarMenuController(private val activity: MainBaseActivity) : LifecycleEventObserver {

    init {
        activity.lifecycle.addObserver(this)
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_RESUME) activity.updateMenuState()
    }
}
