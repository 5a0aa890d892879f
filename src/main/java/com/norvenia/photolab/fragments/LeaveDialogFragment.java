/*
 * Asks the user to confirm leaving the current screen. show stores the isText and fromToolbar
 * flags in the arguments. onCreateDialog uses isText to choose the message and whether there is a
 * title. The leave button uses fromToolbar to decide between up navigation and leave() on the host
 * BaseActivity.
 */
package com.norvenia.photolab.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.informe.halloween.R;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

public class LeaveDialogFragment extends BaseDialogFragment {

    /**
     * Returns null for a dead activity; otherwise the activity must be an AppCompatActivity,
     * because it is cast to one to get its fragment manager.
     */
    public static LeaveDialogFragment show(Activity activity, boolean isText, boolean fromToolbar) {
        if (UtilsCommon.isDead(activity)) {
            return null;
        }
        LeaveDialogFragment fragment = new LeaveDialogFragment();
        Bundle args = new Bundle();
        // Both flags travel in the arguments, so a dialog recreated by the system keeps them.
        args.putBoolean("from_toolbar", fromToolbar);
        args.putBoolean("is_text", isText);
        fragment.setArguments(args);
        Utils.showDialogFragment(((AppCompatActivity) activity).getSupportFragmentManager(), fragment, "leave_dialog");
        return fragment;
    }

    @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Bundle arguments = getArguments();
            if(arguments == null) {
                dismissAllowingStateLoss();
                return super.onCreateDialog(savedInstanceState);
            }
            final boolean fromToolbar = arguments.getBoolean("from_toolbar");
            final boolean isText = arguments.getBoolean("is_text");

            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext(), R.style.Theme_Photo_Styled_Dialog)
                .setOnKeyListener(new OnAnalyticsBackKeyListener(this))
                .setMessage(isText ? R.string.mixes_comments_leave_message : R.string.constructor_close_alert)
                .setNegativeButton(R.string.mixes_comments_leave_leave, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (UtilsCommon.isDead(LeaveDialogFragment.this)) {
                            return;
                        }
                        final FragmentActivity activity = getActivity();
                        // A host that is not a BaseActivity gets no action beyond the dialog
                        // closing.
                        if (activity instanceof BaseActivity) {
                            BaseActivity baseActivity = (BaseActivity) activity;
                            // From the toolbar, up navigation is tried first, and leave() runs
                            // only if navigateUp returns false; otherwise leave() runs directly.
                            if (!fromToolbar || !baseActivity.navigateUp()) {
                                baseActivity.leave();
                            }
                        }
                    }
                })
                .setPositiveButton(R.string.mixes_comments_leave_stay, null);
            // Only the text variant gets a title.
            if(isText) {
                builder.setTitle(R.string.mixes_comments_leave_title);
            }
            return builder.create();
        }
}
