/*
 * show opens a two-button dialog; its message depends on whether the group is paid. Yes or No
 * calls the listener with true or false.
 */
package com.norvenia.stickers.fragments;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.norvenia.stickers.R;

/** Asks whether to get a sticker group (paid: buy it; else: download it); tells the listener. */
public class AskDialogFrag extends DialogFragment {
    public interface PositiveClickListener {
        void onPositiveClick(boolean accept);
    }

    /**
     * Kept only in this field and not in the arguments, so answer checks it for null.
     */
    public PositiveClickListener listener;

    /**
     * The flags go into the arguments Bundle, which onCreateDialog reads back with
     * requireArguments.
     */
    public static void show(FragmentActivity activity, boolean paid, Uri uri, PositiveClickListener listener) {
        AskDialogFrag fragment = new AskDialogFrag();
        Bundle args = new Bundle();
        args.putBoolean("paid", paid);
        args.putParcelable("uri", uri);
        fragment.setArguments(args);
        fragment.listener = listener;
        fragment.show(activity.getSupportFragmentManager(), "AskDialogFrag");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The paid flag chooses between the buy and the download message.
        boolean paid = requireArguments().getBoolean("paid");
        return new MaterialAlertDialogBuilder(requireContext(), R.style.Theme_Stckr_Dialog)
                .setMessage(paid ? R.string.stickers_ask_paid : R.string.stickers_ask_download)
                .setPositiveButton(R.string.stickers_yes, (d, w) -> answer(true))
                .setNegativeButton(R.string.stickers_no, (d, w) -> answer(false))
                .create();
    }

    private void answer(boolean accept) {
        if (listener != null) listener.onPositiveClick(accept);
    }
}
