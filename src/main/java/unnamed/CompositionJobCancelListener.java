/*
 * Cancels the composition job held by the activity's view model when the progress dialog is
 * cancelled, then clears the reference.
 */
package unnamed;

import com.norvenia.photolab.activities.CompositionPostActivity;
import com.norvenia.photolab.fragments.ProgressDialogFragment;
import com.norvenia.photolab.services.CompositionCreatorViewModel;

import kotlinx.coroutines.Job;

public final class CompositionJobCancelListener implements ProgressDialogFragment.OnCancelListener {
    public final CompositionPostActivity activity;

    public CompositionJobCancelListener(CompositionPostActivity compositionPostActivity) {
        this.activity = compositionPostActivity;
    }

    @Override
    public final void onCancel() {
        CompositionCreatorViewModel compositionCreatorViewModel = activity.viewModel;
        Job job = compositionCreatorViewModel.job;
        if (job != null) {
            // Passing null cancels without a specific cause.
            job.cancel(null);
        }
        // The field is cleared even when no job existed, so later code always sees null after a
        // cancel.
        compositionCreatorViewModel.job = null;
    }
}
