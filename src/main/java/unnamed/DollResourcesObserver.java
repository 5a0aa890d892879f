/*
 * Observes the doll resources state and swaps the child fragment in doll_layout to match it.
 * Ordinal 0 shows the layout view and the FAB. Ordinal 1 shows the progress fragment and arms
 * mNextAdOnResult. Ordinal 2 fills the error text and removes the progress fragment. The shared
 * flag on DollLayoutsFragment ties a load to its result, so an interstitial shows only after a
 * load this observer started.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.norvenia.photolab.utils.ErrorHandler;
import com.informe.halloween.R;
import com.norvenia.photolab.ads.AdPreloadManager;
import com.norvenia.photolab.doll.DollActivity;
import com.norvenia.photolab.doll.DollLayoutViewFragment;
import com.norvenia.photolab.doll.DollLayoutsFragment;
import com.norvenia.photolab.doll.DollProgressFragment;
import com.norvenia.photolab.doll.DollResourcesState;
import com.norvenia.photolab.utils.AdHelper;
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.Objects;

public final class DollResourcesObserver implements Observer {
    public final DollLayoutsFragment fragment;
    public final View errorView;
    public final FragmentManager fragmentManager;
    public final FloatingActionButton fab;
    public final DollActivity activity;
    public final TextView errorText;

    public DollResourcesObserver(DollLayoutsFragment fragment, View errorView, FragmentManager fragmentManager, FloatingActionButton fab, DollActivity activity, TextView errorText) {
        this.fragment = fragment;
        this.errorView = errorView;
        this.fragmentManager = fragmentManager;
        this.fab = fab;
        this.activity = activity;
        this.errorText = errorText;
    }

    @Override
    public final void onChanged(Object value) {
        DollResourcesState state = (DollResourcesState) value;
        // Fails fast with a NullPointerException if built without a fragment, before any
        // null-state check.
        Objects.requireNonNull(fragment);
        if (state == null) {
            // A null value changes nothing, and the error view keeps its previous visibility.
            return;
        }
        // The error view shows only for ERROR.
        errorView.setVisibility(state.status == DollResourcesState.Status.ERROR ? View.VISIBLE : View.GONE);
        int ordinal = state.status.ordinal();
        if (ordinal == 0) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Bundle bundle = new Bundle();
            DollLayoutViewFragment dollLayoutViewFragment = new DollLayoutViewFragment();
            dollLayoutViewFragment.setArguments(bundle);
            // replace removes whatever child sits in doll_layout, including the progress fragment,
            // and tags the new one so it can be found by tag.
            transaction.replace(R.id.doll_layout, dollLayoutViewFragment, DollLayoutViewFragment.TAG);
            transaction.commit();
            fab.show();
            // The flag is true only if the loading branch ran earlier, so one interstitial shows
            // per load cycle and a repeated success value shows none.
            if (fragment.mNextAdOnResult) {
                AnalyticsDeviceInfo.adCounter.incrementAndGet();
                AdPreloadManager adPreloadManager = (AdPreloadManager) AdHelper.getAdManager(fragment.getContext());
                adPreloadManager.showInterstitial();
                // A new ad is preloaded right after showing one, and clearing the flag stops a
                // second success from showing another.
                adPreloadManager.preload();
                fragment.mNextAdOnResult = false;
            }
        } else if (ordinal == 1 || ordinal == 2) {
            if (ordinal == 2) {
                fab.hide();
                // When offline, a fixed no-connection string replaces the error's own message,
                // since that message would likely only restate the network failure.
                if (UtilsCommon.isOnline(activity)) {
                    errorText.setText(ErrorHandler.getErrorMessage(activity, state.error, false));
                } else {
                    errorText.setText(R.string.no_connection);
                }
                // the loading state's progress fragment goes, so no spinner shows under the error
                Fragment progress = fragmentManager.findFragmentByTag(DollProgressFragment.TAG);
                if (progress != null) fragmentManager.beginTransaction().remove(progress).commit();
                return;
            }
            // only the loading state continues with the progress fragment
            fab.hide();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Bundle bundle = new Bundle();
            DollProgressFragment dollProgressFragment = new DollProgressFragment();
            dollProgressFragment.setArguments(bundle);
            transaction.replace(R.id.doll_layout, dollProgressFragment, DollProgressFragment.TAG);
            transaction.commit();
            // Arms the ad for the next success value this observer sees.
            fragment.mNextAdOnResult = true;
        }
    }
}
