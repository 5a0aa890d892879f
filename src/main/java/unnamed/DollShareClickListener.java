/*
 * Opens the share screen for the current doll result when the share button is clicked. It reads
 * the result event and combo ids from the view model, builds the ShareActivity intent with source
 * "doll", and logs the share open. It starts the activity with a shared-element transition from
 * the collage only when that view is visible.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.informe.halloween.R;
import com.norvenia.photolab.activities.ShareActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.doll.DollActivity;
import com.norvenia.photolab.doll.DollLayoutResources;
import com.norvenia.photolab.doll.DollLayoutViewFragment;
import com.norvenia.photolab.doll.DollLayoutsFragment;
import com.norvenia.photolab.doll.DollResourcesState;
import com.norvenia.photolab.doll.DollViewModel;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.Objects;

public final class DollShareClickListener implements View.OnClickListener {
    public final DollLayoutsFragment fragment;
    public final DollViewModel viewModel;
    public final DollActivity activity;

    public DollShareClickListener(DollLayoutsFragment fragment, DollViewModel viewModel, DollActivity activity) {
        this.fragment = fragment;
        this.viewModel = viewModel;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        Objects.requireNonNull(fragment);
        // Clicks that arrive after the fragment is gone are ignored.
        if (UtilsCommon.isDead(fragment)) {
            return;
        }
        DollResourcesState state = viewModel.resourcesState.getValue();
        // Nothing opens until a result has loaded; a loading or error state has a null result, or
        // no state at all.
        if (state == null || state.result == null) {
            return;
        }
        ProcessingResultEvent processingResultEvent = ((DollLayoutResources) state.result).resultEvent;
        int initialComboId = viewModel.initialCombo.resultComboId;
        // Both the initial and the current combo ids go to ShareActivity as strings, so it can
        // compare what the user started with to what they chose.
        int currentComboId = viewModel.getCurrentCombo().resultComboId;
        Intent intent = ShareActivity.createIntent(activity, BaseEvent.createId(), activity.templateModel, processingResultEvent, null, null, null, false, null, "doll",
                null, Integer.toString(initialComboId), Integer.toString(currentComboId));
        AnalyticsEvent.logShareOpen(activity, Integer.toString(currentComboId), false, "doll");
        // Extras from the fragment's launching activity are carried over to the share intent.
        ToolbarActivity.copyLaunchExtras(fragment.getActivity(), intent);
        Fragment layoutFragment = fragment.getChildFragmentManager().findFragmentById(R.id.doll_layout);
        CollageView collageView = null;
        if (layoutFragment instanceof DollLayoutViewFragment) {
            DollLayoutViewFragment dollLayoutViewFragment = (DollLayoutViewFragment) layoutFragment;
            View layoutView = dollLayoutViewFragment.collageView;
            // A hidden or missing collage would make a bad transition source, so it is only used
            // while VISIBLE.
            if (layoutView != null && layoutView.getVisibility() == View.VISIBLE) {
                collageView = dollLayoutViewFragment.collageView;
            }
        }
        if (collageView == null) {
            // Started from the fragment, the result for request 7867 returns to the fragment.
            fragment.startActivityForResult(intent, 7867);
        } else {
            Bundle bundle = Utils.getTransitionBundle(activity, collageView);
            // With a transition bundle the activity starts it, so the result for the same request
            // code 7867 goes to the activity instead.
            activity.startActivityForResult(intent, 7867, bundle);
        }
    }
}
