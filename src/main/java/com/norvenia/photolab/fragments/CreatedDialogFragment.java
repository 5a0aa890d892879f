/*
 * Shows a one-button message dialog. showDialog puts the composition into its arguments and shows
 * it through Utils.showDialogFragment, and the OK button finishes the host activity.
 */
package com.norvenia.photolab.fragments;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.informe.halloween.R;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

/** Tells that the composition (arg TemplateModel.EXTRA) is posted; OK closes the posting screen. */
public class CreatedDialogFragment extends BaseDialogFragment {

    public static final String TAG = UtilsCommon.getTag(CreatedDialogFragment.class.getSimpleName());

    public static void showDialog(FragmentActivity activity, CompositionModel composition) {
        // Nothing is shown when UtilsCommon.isDead reports the activity gone.
        if (UtilsCommon.isDead(activity)) return;
        CreatedDialogFragment dialog = new CreatedDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(TemplateModel.EXTRA, composition);
        dialog.setArguments(args);
        Utils.showDialogFragment(activity.getSupportFragmentManager(), dialog, TAG);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The activity is fetched at click time, so OK closes whichever activity hosts the dialog
        // then, e.g. one recreated after a rotation.
        return new MaterialAlertDialogBuilder(requireContext(), R.style.Theme_Photo_Styled_Dialog)
                .setMessage(R.string.mixes_created)
                .setPositiveButton(R.string.ok, (d, which) -> requireActivity().finish())
                .create();
    }
}
