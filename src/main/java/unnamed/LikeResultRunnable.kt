package unnamed

import com.norvenia.photolab.events.MixLikeEvent
import com.norvenia.photolab.models.CompositionModel
import org.greenrobot.eventbus.EventBus

/** After an accepted like or unlike, the feeds learn the composition's new like state. */
class LikeResultRunnable(private val compositionId: Long, private val model: CompositionModel) : Runnable {
    override fun run() {
        EventBus.getDefault().post(MixLikeEvent(compositionId, model.meLiked, model.likes))
    }
}
