package com.norvenia.photolab.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;
import com.norvenia.stickers.utils.UtilsCommon;

import icepick.Icepick;

/**
 * Base of the fragments shown in a ToolbarActivity: Icepick state saving and a UI action
 * throttle (a click or launch blocks the next for 5 seconds, or until this fragment is resumed
 * again, or while the host blocks them).
 */
public class ToolbarFragment extends Fragment implements ActivityOrFragment {

    public long lastActionTime;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        UtilsCommon.prepareBundles(getContext(), getArguments(), savedInstanceState);
        super.onCreate(savedInstanceState);
        Icepick.restoreInstanceState(this, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        lastActionTime = 0;
    }

    /** Reloads the fragment's content; fragments that load content override it. */
    public void refresh() {
    }

    @Nullable
    public FragmentActivity getHostActivity() {
        return getActivity();
    }

    @Override
    public void markUiAction() {
        lastActionTime = SystemClock.elapsedRealtime();
    }

    @Override
    public boolean isUiActionBlocked() {
        return BaseDialogFragment.isUiActionBlocked(this, lastActionTime);
    }

    @Override
    public Intent prepareIntent(Intent intent) {
        return BaseDialogFragment.prepareIntent(this, intent);
    }

    @Override
    public FragmentManager getSupportFragmentManager() {
        return getChildFragmentManager();
    }

    @Override
    public boolean isDead() {
        return UtilsCommon.isDead(this);
    }
}
