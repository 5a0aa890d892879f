/*
 * Observes the render state of the share transition and drives the fragment from it. The state is
 * matched by ordinal, so reordering the enum changes which branch runs.
 */
package unnamed;

import androidx.lifecycle.Observer;

import com.norvenia.photolab.utils.ErrorHandler;
import com.informe.halloween.R;
import com.norvenia.photolab.draw.ResultDrawFragment;
import com.norvenia.photolab.draw.ShareDrawTransitionActivity;
import com.norvenia.photolab.draw.ShareDrawTransitionFragment;
import com.norvenia.photolab.livedata.StatedData;

import java.util.Objects;

public final class ShareDrawStateObserver implements Observer {
    public final ShareDrawTransitionFragment fragment;
    public final ShareDrawTransitionActivity activity;

    @Override
    public final void onChanged(Object value) {
        StatedData statedData = (StatedData) value;
        Objects.requireNonNull(fragment);
        if (statedData != null) {
            // Ordinal 0 hides progress and delivers the saved video Uri string, 1 updates the
            // progress text, and 2 reports the error and finishes the activity. Any other ordinal,
            // and a null value, do nothing.
            int ordinal = statedData.state.ordinal();
            if (ordinal == 0) {
                fragment.setProgressVisible(false);
                String savedUri = fragment.mSavedVideoUriString = (String) statedData.data;
                ShareDrawTransitionFragment.RenderCallback renderCallback = fragment.renderCallback;
                if (renderCallback != null) {
                    renderCallback.onRendered(savedUri);
                    // The callback is cleared after its first call, so a later ordinal-0 state is
                    // stored but not delivered unless a new callback is set.
                    fragment.renderCallback = null;
                }
            } else if (ordinal != 1) {
                if (ordinal == 2) {
                    ErrorHandler.handle(fragment.requireContext(), ResultDrawFragment.TAG, statedData.error);
                    activity.finish();
                }
            } else {
                fragment.progressText.setText(fragment.getString(R.string.result_draw_transition_processing, statedData.progress));
            }
        }
    }

    public ShareDrawStateObserver(ShareDrawTransitionFragment fragment, ShareDrawTransitionActivity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }
}
