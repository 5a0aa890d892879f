package unnamed;

import com.norvenia.photolab.fragments.EditMaskFragment;
import com.norvenia.stickers.controls.StickersImageView;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.Objects;

/**
 * Keeps the mask editor's stored zoom in step with the image view and briefly shows the zoom hint.
 */
public final class EditMaskZoomListener implements StickersImageView.OnZoomChangeListener {
    public final EditMaskFragment fragment;

    @Override
    public final void onZoomChanged(float f) {
        EditMaskFragment editMaskFragment = this.fragment;
        Objects.requireNonNull(editMaskFragment);
        if (!UtilsCommon.isDead(editMaskFragment)) {
            // The listener argument is ignored, and the zoom is read again from the fragment.
            float zoom = editMaskFragment.getCurrentZoom();
            editMaskFragment.state.zoom = zoom;
            editMaskFragment.applyZoom(zoom);
            editMaskFragment.setZoomHintVisible(true);
            // Each zoom event posts another hide 300 ms later. Earlier posts are removed first.
            editMaskFragment.handler.removeCallbacks(editMaskFragment.hideZoomHintRunnable);
            editMaskFragment.handler.postDelayed(editMaskFragment.hideZoomHintRunnable, 300);
        }
    }

    public EditMaskZoomListener(EditMaskFragment editMaskFragment) {
        this.fragment = editMaskFragment;
    }
}
