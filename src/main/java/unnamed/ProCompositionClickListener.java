/*
 * Calls openProCombo on the held ProCompositionFragment for any click, whatever view is passed.
 */
package unnamed;

import android.view.View;

import com.norvenia.photolab.fragments.ProCompositionFragment;

public final class ProCompositionClickListener implements View.OnClickListener {
    public final ProCompositionFragment fragment;

    public ProCompositionClickListener(ProCompositionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.openProCombo();
    }
}
