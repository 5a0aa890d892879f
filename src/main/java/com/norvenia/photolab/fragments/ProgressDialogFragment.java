/*
 * showDialog puts the message resource in the arguments and shows the dialog under TAG.
 * onCreateDialog reads the resource back into the layout's message view, and dismissDialog finds
 * the dialog by that same TAG. onCancelListener is a public field that onCancel calls when it is
 * set.
 */
package com.norvenia.photolab.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.informe.halloween.R;
import com.norvenia.stickers.utils.UtilsCommon;

/** A wait dialog with a message; cancelling it (back) tells onCancelListener. */
public class ProgressDialogFragment extends BaseDialogFragment {

    public static final String TAG = UtilsCommon.getTag("ProgressDialogFragment");
    private static final String ARG_MESSAGE = "message";

    public interface OnCancelListener {
        void onCancel();
    }

    @Nullable
    public OnCancelListener onCancelListener;

    /** Shows the dialog, or returns null when the activity can't show it now. */
    @Nullable
    public static ProgressDialogFragment showDialog(Activity activity, FragmentManager fm, @StringRes int message) {
        // No dialog is shown, and null is returned, when the activity is dead or the manager has
        // saved its state, where show would throw.
        if (UtilsCommon.isDead(activity) || fm.isStateSaved()) return null;
        ProgressDialogFragment dialog = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MESSAGE, message);
        dialog.setArguments(args);
        dialog.show(fm, TAG);
        return dialog;
    }

    /** Dismisses the shown dialog; false when there is none. */
    public static boolean dismissDialog(FragmentManager fm) {
        Fragment f = fm.findFragmentByTag(TAG);
        // Anything else under TAG, or nothing, gives false. dismissAllowingStateLoss still works
        // after state is saved.
        if (!(f instanceof ProgressDialogFragment)) return false;
        ((ProgressDialogFragment) f).dismissAllowingStateLoss();
        return true;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // A null parent is fine here, since the AlertDialog hosts the view.
        View view = getLayoutInflater().inflate(R.layout.progress_dialog, null);
        TextView message = view.findViewById(android.R.id.message);
        message.setText(requireArguments().getInt(ARG_MESSAGE));
        return new AlertDialog.Builder(requireContext()).setView(view).create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // Reached only on a cancel, such as back, not on dismissDialog.
        if (onCancelListener != null) onCancelListener.onCancel();
    }
}
