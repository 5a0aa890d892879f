package com.norvenia.photolab.utils.lifecycle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResultCaller;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleOwner;

/**
 * Provisional (step 3 owns it): what screens (activities and fragments) share for launching and
 * throttling, with the members the UI bases implement.
 */
public interface ActivityOrFragment extends LifecycleOwner, ActivityResultCaller {

    @Nullable
    Activity getActivity();

    Context requireContext();

    FragmentManager getSupportFragmentManager();

    /** Adds what the next screen needs to know of this one; returns the same intent. */
    Intent prepareIntent(Intent intent);

    boolean isUiActionBlocked();

    void markUiAction();

    boolean isDead();

    default LifecycleOwner getOwner() {
        return this;
    }
}
