package unnamed;

import android.view.View;

import com.norvenia.photolab.fragments.EasterEggDialogFragment;

import java.util.Objects;

public final class EasterEggLongClickListener implements View.OnLongClickListener {
    public final EasterEggDialogFragment fragment;

    public EasterEggLongClickListener(EasterEggDialogFragment easterEggDialogFragment) {
        this.fragment = easterEggDialogFragment;
    }

    /**
     * Clears the held bitmaps and requests a collection before refreshing the memory info, so the
     * figures can reflect the freed memory. System.gc() is only a request. Returns true to consume
     * the long press.
     */
    @Override
    public final boolean onLongClick(View view) {
        EasterEggDialogFragment easterEggDialogFragment = this.fragment;
        Objects.requireNonNull(easterEggDialogFragment);
        EasterEggDialogFragment.memoryBitmaps.clear();
        System.gc();
        easterEggDialogFragment.updateMemoryInfo();
        return true;
    }
}
