package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.doll.DollActivity;
import com.norvenia.photolab.doll.DollProcessor;
import com.norvenia.photolab.doll.DollResourcesState;
import com.norvenia.photolab.doll.DollStyleListFragment;
import com.norvenia.photolab.doll.DollStyleResources;
import com.norvenia.photolab.doll.DollStyleVariantsFragment;
import com.norvenia.photolab.doll.DollViewModel;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Handles taps on the style list. A different style is selected. A re-tap opens the variant
 * chooser, but only when the style has more than one variant and a source result exists. Otherwise
 * the re-tap is ignored.
 */
public final class DollStyleClickListener implements OnItemClickListener {
    public final DollStyleListFragment fragment;
    public final DollActivity activity;
    public final DollViewModel viewModel;

    @Override
    public final void onItemClick(RecyclerView.ViewHolder viewHolder, View view) {
        boolean showVariants;
        DollStyleListFragment dollStyleListFragment = this.fragment;
        DollActivity dollActivity = this.activity;
        DollViewModel dollViewModel = this.viewModel;
        Objects.requireNonNull(dollStyleListFragment);
        if (!UtilsCommon.isDead(dollStyleListFragment)) {
            // -1 is RecyclerView.NO_POSITION, for example when the holder is being removed or
            // layout is pending. The tap is dropped.
            int adapterPosition = viewHolder.getAdapterPosition();
            if (adapterPosition != -1) {
                GroupRecyclerViewAdapter.PositionInfo info = dollStyleListFragment.adapter.getPositionInfo(adapterPosition);
                // The adapter combines several groups. Only rows in the style group react.
                if (info != null && info.groupAdapter == dollStyleListFragment.styleAdapter) {
                    DollStyleResources item = dollStyleListFragment.styleAdapter.getItem(info.positionInGroup);
                    if (item != null) {
                        String utilsTag = Utils.TAG;
                        Settings.Doll.Style style = item.style;
                        // Selecting a new style restores the variant last picked for its id and
                        // switches to its first layout. style.layouts must not be empty, or get(0)
                        // throws.
                        if (dollViewModel.getCurrentStyle() != style) {
                            dollViewModel.styleData.setValue(style);
                            dollViewModel.currentVariant = style.getVariant(dollViewModel.selectedVariantIds.get(style.id));
                            Settings.Doll.Layout layout = style.layouts.get(0);
                            AnalyticsEvent.dollStyleSelected(dollViewModel.context, layout.resultComboId, dollViewModel.getCurrentStyle().getAnalyticPreviewComboId(), dollViewModel.currentVariant.resultComboId);
                            dollViewModel.setLayout(layout);
                            showVariants = false;
                        } else if (style.variants.size() < 2 || dollViewModel.sourceState.getValue() == null || dollViewModel.sourceState.getValue().result == null) {
                            showVariants = false;
                        } else {
                            // A loading state built from the resources already cached is published
                            // first. A background load starts only if something is still missing.
                            dollViewModel.resourcesState.setValue(DollResourcesState.loading(DollProcessor.getResources(style, dollViewModel.resourceCache)));
                            if (!UtilsCommon.isEmpty(DollProcessor.getMissingResources(style, dollViewModel.resourceCache))) {
                                DollVariantsLoadTask loadTask = new DollVariantsLoadTask(dollViewModel, style);
                                // cancelLoad runs before loadThread is replaced, so the previous
                                // thread reference is not simply overwritten.
                                dollViewModel.cancelLoad();
                                dollViewModel.loadThread = new Thread(loadTask, "VM-DollViewModl");
                                dollViewModel.loadThread.start();
                            }
                            showVariants = true;
                        }
                        if (showVariants) {
                            Settings.Doll.Style style2 = item.style;
                            ArrayList comboIds = new ArrayList(dollViewModel.styles.size());
                            for (Settings.Doll.StyleVariant variant : style2.variants) {
                                comboIds.add(Integer.valueOf(variant.resultComboId));
                            }
                            Context context = dollViewModel.context;
                            int analyticPreviewComboId = style2.getAnalyticPreviewComboId();
                            String analyticsTag = AnalyticsEvent.TAG;
                            EventParams.Builder builder = EventParams.newBuilder();
                            builder.build().params.put("composition_id", Integer.toString(analyticPreviewComboId));
                            VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
                            AnalyticsEvent.putSplitParam(builder, "compositions", 6, TextUtils.join(",", comboIds));
                            manager.sendEvent("doll_style_variant_chooser_shown", builder.build(), false);
                            // The chooser-shown event is logged even if the activity is dead and
                            // the chooser never appears.
                            if (!UtilsCommon.isDead(dollActivity)) {
                                FragmentManager supportFragmentManager = dollActivity.getSupportFragmentManager();
                                // Any fragment already holding the chooser tag goes through its
                                // own transaction before the new instance is registered under that
                                // same tag.
                                Fragment existing = supportFragmentManager.findFragmentByTag(DollStyleVariantsFragment.TAG);
                                if (existing != null) {
                                    FragmentTransaction transaction = supportFragmentManager.beginTransaction();
                                    transaction.remove(existing);
                                    transaction.commit();
                                }
                                Bundle bundle = new Bundle();
                                DollStyleVariantsFragment dollStyleVariantsFragment = new DollStyleVariantsFragment();
                                dollStyleVariantsFragment.setArguments(bundle);
                                FragmentTransaction transaction = supportFragmentManager.beginTransaction();
                                transaction.add(dollStyleVariantsFragment, DollStyleVariantsFragment.TAG);
                                transaction.commit();
                                // Returning here means the tap event below is logged only when the
                                // chooser is not shown.
                                return;
                            }
                            return;
                        }
                        // The reported position is the 1-based adapter position across all groups,
                        // not positionInGroup: adapter position 0 is sent as 1.
                        AnalyticsEvent.dollStyleTapped(dollActivity, dollViewModel.analyticsId, item.style.getAnalyticPreviewComboId(), item.variant.resultComboId, adapterPosition + 1);
                    }
                }
            }
        }
    }

    public DollStyleClickListener(DollStyleListFragment dollStyleListFragment, DollActivity dollActivity, DollViewModel dollViewModel) {
        this.fragment = dollStyleListFragment;
        this.activity = dollActivity;
        this.viewModel = dollViewModel;
    }
}
