/*
 * A long press on the easter-egg view clears the static bitmap list, requests garbage collection
 * and refreshes the memory info.
 */
package unnamed;

import android.view.View;

import com.norvenia.photolab.fragments.EasterEggDialogFragment;

import java.util.Objects;

public final class EasterEggLongClickListener implements View.OnLongClickListener {
    public final EasterEggDialogFragment fragment;

    public EasterEggLongClickListener(EasterEggDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onLongClick(View view) {
        Objects.requireNonNull(fragment);
        EasterEggDialogFragment.memoryBitmaps.clear();
        System.gc();
        fragment.updateMemoryInfo();
        // Returning true consumes the long press, so no click follows it.
        return true;
    }
}
