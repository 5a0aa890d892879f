/*
 * Keeps the mask editor in step with pinch zoom. Each zoom change stores the view's current zoom
 * in the fragment state, applies it, and shows a zoom hint that a delayed runnable hides again.
 */
package unnamed;

import com.norvenia.photolab.fragments.EditMaskFragment;
import com.norvenia.stickers.controls.StickersImageView;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.Objects;

public final class EditMaskZoomListener implements StickersImageView.OnZoomChangeListener {
    public final EditMaskFragment fragment;

    @Override
    public final void onZoomChanged(float reportedZoom) {
        Objects.requireNonNull(fragment);
        if (!UtilsCommon.isDead(fragment)) {
            // The value passed to the callback is not used; the zoom is read back from the
            // fragment instead.
            float zoom = fragment.getCurrentZoom();
            fragment.state.zoom = zoom;
            fragment.applyZoom(zoom);
            fragment.setZoomHintVisible(true);
            // Each zoom event posts another hide 300 ms later. Earlier posts are removed first.
            fragment.handler.removeCallbacks(fragment.hideZoomHintRunnable);
            fragment.handler.postDelayed(fragment.hideZoomHintRunnable, 300);
        }
    }

    public EditMaskZoomListener(EditMaskFragment fragment) {
        this.fragment = fragment;
    }
}
