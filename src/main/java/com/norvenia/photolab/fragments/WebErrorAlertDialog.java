/*
 * Reads endpoint_cancel_url from the arguments and shows a non-cancelable dialog with the web
 * error message. Its only button passes that URL to callback.
 */
package com.norvenia.photolab.fragments;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.informe.halloween.R;
import com.norvenia.stickers.utils.UtilsCommon;

/** Tells that a web page failed (argument endpoint_cancel_url); its button hands that URL to the callback. */
public class WebErrorAlertDialog extends BaseDialogFragment {
    public static final String TAG = UtilsCommon.getTag(WebErrorAlertDialog.class.getSimpleName());

    /**
     * Not saved. When it is null, the button just closes the dialog.
     */
    public Callback callback;

    public interface Callback {
        void onCancel(String cancelUrl);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String cancelUrl = requireArguments().getString("endpoint_cancel_url");
        // Non-cancelable, so back or an outside tap can't close it without the button.
        setCancelable(false);
        return new MaterialAlertDialogBuilder(requireContext(), R.style.Theme_Photo_Styled_Dialog)
                .setMessage(R.string.deep_link_web_error)
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    if (callback != null) callback.onCancel(cancelUrl);
                })
                .create();
    }
}
