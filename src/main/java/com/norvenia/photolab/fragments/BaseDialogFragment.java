/*
 * Base dialog fragment for the app's dialogs. It restores and saves state with Icepick, applies a
 * 5-second block on UI actions after each markUiAction, and copies launch extras into outgoing
 * intents. Its child fragment manager is exposed as the support fragment manager. The nested
 * OnAnalyticsBackKeyListener logs back-key releases; subclasses choose, through its two hooks,
 * whether to skip logging and whether the key is consumed.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;
import com.norvenia.stickers.utils.UtilsCommon;

import icepick.Icepick;

public class BaseDialogFragment extends AppCompatDialogFragment implements ActivityOrFragment {

    /**
     * Set by markUiAction and reset to 0 in onResume. A value of 0 stops blocking once the device
     * has been up longer than 5 s.
     */
    public long lastActionTime;

    public static class OnAnalyticsBackKeyListener implements DialogInterface.OnKeyListener {

        public final Context context;
        public final String fragmentName;

        public OnAnalyticsBackKeyListener(Fragment fragment) {
            this.fragmentName = UtilsCommon.getScreenName(fragment.getClass());
            this.context = fragment.requireContext();
        }

        public OnAnalyticsBackKeyListener(Fragment fragment, String fragmentName) {
            this.fragmentName = fragmentName;
            this.context = fragment.requireContext();
        }

        public boolean shouldSkipAnalytics() {
            return false;
        }

        public boolean isBackKeyConsumed() {
            return false;
        }

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (UtilsCommon.isDead(context)) {
                return false;
            }
            // Only the release of the back key, or a null event, is handled, so a single press is
            // logged once even though both down and up reach this listener.
            if (keyCode == KeyEvent.KEYCODE_BACK && (event == null || event.getAction() == KeyEvent.ACTION_UP)) {
                if (!shouldSkipAnalytics()) {
                    AnalyticsEvent.logBackPressed(context, false, fragmentName);
                }
                return isBackKeyConsumed();
            }

            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The bundles are prepared before super.onCreate and the Icepick restore, so both see the
        // prepared arguments and saved state.
        UtilsCommon.prepareBundles(getContext(), getArguments(), savedInstanceState);
        super.onCreate(savedInstanceState);
        Icepick.restoreInstanceState(this, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        lastActionTime = 0;
    }

    @Override
    public void markUiAction() {
        lastActionTime = SystemClock.elapsedRealtime();
    }

    @Override
    public boolean isUiActionBlocked() {
        return isUiActionBlocked(this, lastActionTime);
    }

    static boolean isUiActionBlocked(Fragment fragment, long lastActionTime) {
        // Blocked for 5000 ms after the last marked action. For example, an action at 10 000 ms
        // still blocks at 14 999 ms. The dialog is also blocked whenever its ToolbarActivity host
        // reports a block.
        return SystemClock.elapsedRealtime() - lastActionTime < 5000L
                || (fragment.getActivity() instanceof ToolbarActivity) && ((ToolbarActivity) fragment.getActivity()).isUiActionBlocked();
    }

    @Override
    public Intent prepareIntent(Intent intent) {
        return prepareIntent(this, intent);
    }

    static Intent prepareIntent(Fragment fragment, Intent intent) {
        return ToolbarActivity.copyLaunchExtras(fragment.getActivity(), intent);
    }

    @Deprecated
    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public FragmentManager getSupportFragmentManager() {
        // Nested fragments opened through this interface go to the child fragment manager.
        return getChildFragmentManager();
    }

    @Override
    public boolean isDead() {
        return UtilsCommon.isDead(this);
    }
}
