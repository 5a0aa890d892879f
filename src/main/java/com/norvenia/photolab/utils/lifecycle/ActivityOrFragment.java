package com.norvenia.photolab.utils.lifecycle;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.savedstate.SavedStateRegistryOwner;

/** What the app's base activities and fragments share, so helpers can work with either. */
public interface ActivityOrFragment extends SavedStateRegistryOwner {
    Context requireContext();

    FragmentActivity getActivity();

    FragmentManager getSupportFragmentManager();

    <I, O> ActivityResultLauncher<I> registerForActivityResult(ActivityResultContract<I, O> contract,
                                                              ActivityResultCallback<O> callback);

    /** The intent, with what the app adds to every intent it starts. */
    Intent prepareIntent(Intent intent);

    /** Called once an activity was started from here: blocks further UI actions until it is back. */
    default void afterActivityStart() {
        markUiAction();
    }

    void markUiAction();

    boolean isUiActionBlocked();

    /** Finishing, destroyed or detached. */
    boolean isDead();

    /** The activity or fragment itself (for analytics screen names). */
    default Object getOwner() {
        return this;
    }
}
