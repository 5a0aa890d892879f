/*
 * Observes the state of a composition post for an activity and acts only once processing ends. It
 * dismisses the progress dialog. Then it either stores the created composition on the activity and
 * shows it in a dialog, or passes the error to the error handler with the activity's error target.
 */
package unnamed;

import androidx.lifecycle.Observer;

import com.norvenia.photolab.activities.CompositionPostActivity;
import com.norvenia.photolab.fragments.CreatedDialogFragment;
import com.norvenia.photolab.livedata.StatedData;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.stickers.utils.UtilsCommon;

public final class CompositionResultObserver implements Observer<StatedData<CompositionModel>> {
    public final CompositionPostActivity activity;

    public CompositionResultObserver(CompositionPostActivity activity) {
        this.activity = activity;
    }

    /** A finished post: the progress goes, then the created composition is shown or the error reported. */
    @Override
    public void onChanged(StatedData<CompositionModel> value) {
        // Null values, in-progress states and a dead activity are all ignored, so the progress
        // dialog stays until a final state arrives.
        if (value == null || value.state == StatedData.State.PROCESS || UtilsCommon.isDead(activity)) return;
        activity.dismissProgressDialog();
        if (value.state == StatedData.State.OK) {
            activity.mCreatedComposition = value.data;
            CreatedDialogFragment.showDialog(activity, value.data);
        } else {
            ErrorHandler.handle(activity, value.error, activity.getErrorTarget());
        }
    }
}
