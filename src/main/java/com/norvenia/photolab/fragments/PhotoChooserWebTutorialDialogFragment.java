/*
 * Looks up a tutorial URL per effect in the settings and shows it in a WebView inside an
 * AlertDialog, at most once per effect unless forced. The dismissal is passed on to the caller's
 * listener.
 */
package com.norvenia.photolab.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.Map;

/** The web page that shows how to pick a photo for an effect (config: photoChooser.webTutorials). */
public class PhotoChooserWebTutorialDialogFragment extends DialogFragment {

    public static final String TAG = UtilsCommon.getTag(PhotoChooserWebTutorialDialogFragment.class.getSimpleName());

    public DialogInterface.OnDismissListener dismissListener;

    public static String getTutorialUrl(TemplateModel template) {
        Map<String, String> tutorials = Settings.getWebTutorials();
        // Null when there is no template, no tutorial map or no entry for the effect's legacyId.
        return template == null || tutorials == null ? null : tutorials.get(template.legacyId);
    }

    /** Shows the tutorial once per effect, or again when force is set; returns whether it shows. */
    public static boolean show(FragmentActivity activity, TemplateModel template, DialogInterface.OnDismissListener dismissListener, boolean force) {
        String url = getTutorialUrl(template);
        // With force set, shouldShowOnce is skipped by short-circuit evaluation.
        if (url == null || !(force || Utils.shouldShowOnce(activity, "web_tutorial_" + template.legacyId))) {
            return false;
        }
        PhotoChooserWebTutorialDialogFragment fragment = new PhotoChooserWebTutorialDialogFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        // The listener is a field, not an argument, so a dialog the system re-creates has none.
        fragment.dismissListener = dismissListener;
        fragment.show(activity.getSupportFragmentManager(), TAG);
        return true;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        WebView webView = new WebView(requireContext());
        webView.loadUrl(requireArguments().getString("url"));
        // OK has no listener of its own; the button just dismisses, which reaches onDismiss.
        return new AlertDialog.Builder(requireContext()).setView(webView).setPositiveButton(android.R.string.ok, null).create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Forwards every dismissal, by OK or otherwise, to the caller's listener when one is set.
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
