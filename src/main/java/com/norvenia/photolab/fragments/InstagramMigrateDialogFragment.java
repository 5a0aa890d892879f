/*
 * Asks users signed in with Instagram to switch to a Facebook login, or confirms that data from
 * Facebook or Google is being merged. showIfNeeded shows the Instagram prompt only when the saved
 * provider is Instagram, no copy is attached under TAG, and the last "not now" was more than an
 * hour ago. The Type is passed as an ordinal in the arguments, and an invalid ordinal dismisses
 * the dialog. With a callback, button clicks act on the login fragment it wraps. Without one, only
 * the Instagram prompt's positive button opens the login screen in Migrate mode.
 */
package com.norvenia.photolab.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.informe.halloween.R;
import com.norvenia.photolab.activities.CompositionLoginActivity;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.models.SocialProvider;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import unnamed.CompositionLoginCallback;

@SuppressWarnings("FieldCanBeLocal")
public class InstagramMigrateDialogFragment extends BaseDialogFragment
        implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

    public static final String TAG = UtilsCommon.getTag(InstagramMigrateDialogFragment.class.getSimpleName());
    /**
     * Static, so it lasts only for the process; it starts at 0, which makes the first one-hour
     * check pass.
     */
    public static long lastDismissedAt;

    /**
     * Read from the arguments in onCreateDialog; onClick switches on it.
     */
    public Type type;
    /**
     * Set only by createAndShow and not kept in the arguments, so a dialog recreated by the system
     * has a null callback and onClick takes the no-callback branch.
     */
    public Callback callback;

    public enum Type {LOGGED_IN_IG, MERGE_FB, MERGE_GOOGLE}

    public static void showIfNeeded(final FragmentActivity activity) {
        if (UtilsCommon.isDead(activity)) {
            return;
        }
        if (!SocialProvider.Instagram.equals(UserToken.getSocialProvider(activity))) return;

        // For example, if the user chose "not now" 61 minutes ago the prompt shows, and if it was
        // 59 minutes ago it does not.
        if (findInstance(activity) == null
                && System.currentTimeMillis() - lastDismissedAt > DateUtils.HOUR_IN_MILLIS) {
            createAndShow(activity, Type.LOGGED_IN_IG, null);
        }
    }

    @Nullable
    public static InstagramMigrateDialogFragment findInstance(FragmentActivity activity) {
        if (UtilsCommon.isDead(activity)) {
            return null;
        }

        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(TAG);
        return fragment instanceof InstagramMigrateDialogFragment ? (InstagramMigrateDialogFragment) fragment : null;
    }

    @Nullable
    public static InstagramMigrateDialogFragment createAndShow(FragmentActivity activity,
                                                               final Type type,
                                                               @Nullable Callback callback) {

        if (UtilsCommon.isDead(activity)) {
            return null;
        }

        InstagramMigrateDialogFragment dialog = new InstagramMigrateDialogFragment();

        Bundle bundle = new Bundle();
        // Stored by ordinal and read back in onCreateDialog, so the order of the Type constants
        // decides which dialog a saved state restores.
        bundle.putInt("type", type.ordinal());
        dialog.setArguments(bundle);

        if (callback != null) {
            dialog.callback = callback;
        }

        Utils.showDialogFragment(activity.getSupportFragmentManager(), dialog, TAG);

        return dialog;
    }


    @Nullable
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle arguments = getArguments();
        if (arguments != null) {
            int typeOrdinal = arguments.getInt("type", -1);
            // An ordinal outside Type's range is handled like missing arguments: the dialog
            // dismisses itself.
            if (typeOrdinal >= 0 && typeOrdinal < Type.values().length) {
                type = Type.values()[typeOrdinal];
            } else {
                typeOrdinal = -1;
            }
            if (typeOrdinal >= 0) {
                final Activity activity = getActivity();
                final Context context = getContext();
                View view = LayoutInflater.from(activity).inflate(R.layout.dialog_migrate_ig_to_fb, null, false);

                final TextView title = view.findViewById(android.R.id.title);
                final TextView message = view.findViewById(android.R.id.message);

                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context, R.style.Theme_Photo_Styled_Dialog_FbShare)
                        .setOnKeyListener(new OnAnalyticsBackKeyListener(this) {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                // The analytics listener still sees the key, but returning true
                                // consumes every key, so back never closes the dialog.
                                super.onKey(dialog, keyCode, event);
                                //swallow back button
                                return true;
                            }
                        })
                        .setView(view);

                switch (type) {
                    case LOGGED_IN_IG: {
                        title.setText(R.string.migrate_ig_to_fb_dialog1_title);
                        message.setText(R.string.migrate_ig_to_fb_dialog1_message);

                        builder.setPositiveButton(R.string.migrate_ig_to_fb_dialog1_login_via_fb, this)
                                .setNegativeButton(R.string.migrate_ig_to_fb_dialog1_not_now, this);
                        break;
                    }
                    // Both merge types share one message with no title, and the provider name
                    // fills it; for example, MERGE_FB inserts "Facebook".
                    case MERGE_FB:
                    case MERGE_GOOGLE: {
                        title.setVisibility(View.GONE);
                        message.setText(getString(R.string.migrate_ig_to_fb_dialog6_transferring_data, type == Type.MERGE_FB ?
                                "Facebook" : "Google"));
                        builder.setPositiveButton(R.string.ok, this);
                        break;
                    }
                }
                // Not cancelable and not closed by outside touches, so only a button can end it.
                builder.setCancelable(false);

                Dialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                return dialog;
            }
        }

        dismissAllowingStateLoss();
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (UtilsCommon.isDead(this)) return;
        final Activity activity = getActivity();

        // Only the negative button on the Instagram prompt starts the one-hour quiet period
        // checked by showIfNeeded.
        if (type == Type.LOGGED_IN_IG && which == Dialog.BUTTON_NEGATIVE) {
            lastDismissedAt = System.currentTimeMillis();
        }

        if (callback != null) {
            // The callback wraps the login screen that opened this dialog
            CompositionLoginFragment fragment = ((CompositionLoginCallback) callback).fragment;
            // If the login screen is gone, the click does nothing more.
            if (UtilsCommon.isDead(fragment)) {
                return;
            }

            switch (type) {
                case LOGGED_IN_IG: {
                    if(which == Dialog.BUTTON_POSITIVE) {
                        // Puts the login screen into Instagram migration mode and refreshes its
                        // views before the Facebook login starts.
                        fragment.mFrom = CompositionLoginActivity.From.Migrate;
                        fragment.mIsMigrateIg = true;
                        fragment.updateViews(fragment.requireView());
                        fragment.loginViaFacebook(false);
                    }
                    else if(which == Dialog.BUTTON_NEGATIVE){
                        // "Not now" completes the current Instagram login as a success.
                        fragment.notifySuccess(SocialProvider.Instagram);
                    }
                    break;
                }
                case MERGE_FB:
                case MERGE_GOOGLE: {
                    if(which == Dialog.BUTTON_POSITIVE) {
                        // Completes with the provider the login screen holds in
                        // mPendingNotifySuccess.
                        fragment.notifySuccess(fragment.mPendingNotifySuccess);
                    }
                    break;
                }
            }
        } else {
            // Without a callback, the merge dialogs only close.
            if (type == Type.LOGGED_IN_IG
                    && which == Dialog.BUTTON_POSITIVE) {
                final Intent intent =
                        CompositionLoginActivity.createIntent(activity, CompositionLoginActivity.From.Migrate, -1, false, true);
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Declares no methods; onClick casts it to CompositionLoginCallback to reach the login
     * fragment.
     */
    public interface Callback {
    }
}
