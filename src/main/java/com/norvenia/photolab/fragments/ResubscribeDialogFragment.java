/*
 * Builds a Material dialog with the resubscribe message, a positive button that calls the host's
 * subscribe, and a cancel button that only closes it.
 */
package com.norvenia.photolab.fragments;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.informe.halloween.R;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

/** Offers the pro subscription again after a download; yes starts the subscription purchase. */
public class ResubscribeDialogFragment extends BaseDialogFragment {

    public static final String TAG = UtilsCommon.getTag(ResubscribeDialogFragment.class.getSimpleName());

    public static void show(FragmentActivity activity) {
        // A dead activity gets no dialog. Otherwise Utils.showDialogFragment gets a new instance
        // and TAG.
        if (UtilsCommon.isDead(activity)) return;
        Utils.showDialogFragment(activity.getSupportFragmentManager(), new ResubscribeDialogFragment(), TAG);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireActivity is cast only when the button is pressed, so the host must be a
        // BaseActivity at that point. subscribe gets null and "postdownload".
        return new MaterialAlertDialogBuilder(requireContext(), R.style.Theme_Photo_Styled_Dialog)
                .setMessage(R.string.resubscribe_message)
                .setPositiveButton(R.string.resubscribe, (d, which) -> ((BaseActivity) requireActivity()).subscribe(null, "postdownload"))
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
