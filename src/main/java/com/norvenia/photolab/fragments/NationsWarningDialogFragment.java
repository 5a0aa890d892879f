/*
 * Shows a two-button warning and reports the outcome through a Callback held in a field. show sets
 * the template id argument, the cancelability and the callback before showing the dialog. Both
 * buttons share one listener, and onCancel covers a dismissal by back or an outside touch.
 */
package com.norvenia.photolab.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.informe.halloween.R;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * The warning shown before an effect that may depict nations: go on or close. The callback gets
 * the button (DialogInterface.BUTTON_POSITIVE / BUTTON_NEGATIVE) or the cancel.
 */
public class NationsWarningDialogFragment extends DialogFragment {

    public static final String TAG = UtilsCommon.getTag(NationsWarningDialogFragment.class.getSimpleName());

    public interface Callback {
        void onCancel();

        void onButtonClick(int which);
    }

    /**
     * Set only by show and not saved in the arguments, so a dialog restored by the system has no
     * callback; every use checks for null.
     */
    public Callback callback;

    public static void show(FragmentActivity activity, long templateId, boolean cancelable, Callback callback) {
        NationsWarningDialogFragment fragment = new NationsWarningDialogFragment();
        Bundle args = new Bundle();
        args.putLong("template_id", templateId);
        fragment.setArguments(args);
        // With false, back and outside touches do not dismiss the dialog, so onCancel is not
        // called and only a button ends it.
        fragment.setCancelable(cancelable);
        fragment.callback = callback;
        fragment.show(activity.getSupportFragmentManager(), TAG);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogInterface.OnClickListener click = (dialog, which) -> {
            if (callback != null) {
                // which is BUTTON_POSITIVE for continue and BUTTON_NEGATIVE for close; the dialog
                // closes after either click.
                callback.onButtonClick(which);
            }
        };
        return new AlertDialog.Builder(requireContext())
                .setMessage(R.string.nations_warning)
                .setPositiveButton(R.string.nations_warning_continue, click)
                .setNegativeButton(R.string.nations_warning_close, click)
                .create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // A button click is not a cancel; only a dismissal without a button reaches here.
        super.onCancel(dialog);
        if (callback != null) {
            callback.onCancel();
        }
    }
}
