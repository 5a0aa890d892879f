/*
 * Handles taps in the doll style list. A tap on a style other than the current one selects it,
 * resolves its variant, switches to its first layout and logs the choice. A repeat tap on the
 * current style opens the variant chooser, starting a background load of any missing resources
 * first. The chooser opens only when the style has at least two variants and the source state
 * holds a result. The chooser path returns early, and the other two paths end with a tap analytics
 * event.
 */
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
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.Objects;

public final class DollStyleClickListener implements OnItemClickListener {
    public final DollStyleListFragment fragment;
    public final DollActivity activity;
    public final DollViewModel viewModel;

    @Override
    public final void onItemClick(RecyclerView.ViewHolder viewHolder, View view) {
        boolean showVariants;
        Objects.requireNonNull(fragment);
        if (!UtilsCommon.isDead(fragment)) {
            // RecyclerView.NO_POSITION comes for example when the holder is being removed or
            // layout is pending. The tap is dropped.
            int adapterPosition = viewHolder.getAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION) {
                GroupRecyclerViewAdapter.PositionInfo info = fragment.adapter.getPositionInfo(adapterPosition);
                // The list adapter combines several group adapters. Only positions that fall in
                // the style group are handled, and other rows are ignored.
                if (info != null && info.groupAdapter == fragment.styleAdapter) {
                    DollStyleResources item = fragment.styleAdapter.getItem(info.positionInGroup);
                    if (item != null) {
                        Settings.Doll.Style style = item.style;
                        if (viewModel.getCurrentStyle() != style) {
                            viewModel.styleData.setValue(style);
                            // The variant is looked up by the id stored for this style in
                            // selectedVariantIds, after styleData has been updated.
                            viewModel.currentVariant = style.getVariant(viewModel.selectedVariantIds.get(style.id));
                            // Only the first layout is used here, so a style needs at least one
                            // layout.
                            Settings.Doll.Layout layout = style.layouts.get(0);
                            AnalyticsEvent.dollStyleSelected(viewModel.context, layout.resultComboId, viewModel.getCurrentStyle().getAnalyticPreviewComboId(), viewModel.currentVariant.resultComboId);
                            viewModel.setLayout(layout);
                            showVariants = false;
                        } else if (style.variants.size() < 2 || viewModel.sourceState.getValue() == null || viewModel.sourceState.getValue().result == null) {
                            showVariants = false;
                        } else {
                            // Resources are published as loading before the check below, so
                            // observers see the loading state whether or not a thread is started.
                            viewModel.resourcesState.setValue(DollResourcesState.loading(DollProcessor.getResources(style, viewModel.resourceCache)));
                            if (!UtilsCommon.isEmpty(DollProcessor.getMissingResources(style, viewModel.resourceCache))) {
                                DollVariantsLoadTask loadTask = new DollVariantsLoadTask(viewModel, style);
                                // Any earlier load is cancelled before the new thread is stored,
                                // so the view model tracks at most one load thread.
                                viewModel.cancelLoad();
                                viewModel.loadThread = new Thread(loadTask, "VM-DollViewModl");
                                viewModel.loadThread.start();
                            }
                            showVariants = true;
                        }
                        if (showVariants) {
                            // The styles count is only an initial capacity. The list holds one
                            // result combo id per variant of this style.
                            ArrayList comboIds = new ArrayList(viewModel.styles.size());
                            for (Settings.Doll.StyleVariant variant : style.variants) {
                                comboIds.add(Integer.valueOf(variant.resultComboId));
                            }
                            Context context = viewModel.context;
                            int analyticPreviewComboId = style.getAnalyticPreviewComboId();
                            EventParams.Builder builder = EventParams.newBuilder();
                            builder.build().params.put("composition_id", Integer.toString(analyticPreviewComboId));
                            VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
                            // The combo ids are joined with commas and handed to putSplitParam
                            // under the compositions name.
                            AnalyticsEvent.putSplitParam(builder, "compositions", 6, TextUtils.join(",", comboIds));
                            manager.sendEvent("doll_style_variant_chooser_shown", builder.build(), false);
                            if (!UtilsCommon.isDead(activity)) {
                                FragmentManager supportFragmentManager = activity.getSupportFragmentManager();
                                Fragment existing = supportFragmentManager.findFragmentByTag(DollStyleVariantsFragment.TAG);
                                // Any chooser already present under the tag is removed in its own
                                // transaction before the new one is added, so only one stays
                                // attached.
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
                                // The tap event below is skipped on this path whether or not the
                                // activity is alive.
                                return;
                            }
                            return;
                        }
                        // The reported position is adapterPosition + 1, counted in the combined
                        // adapter rather than in the style group, so the third row reports 3.
                        AnalyticsEvent.dollStyleTapped(activity, viewModel.analyticsId, item.style.getAnalyticPreviewComboId(), item.variant.resultComboId, adapterPosition + 1);
                    }
                }
            }
        }
    }

    public DollStyleClickListener(DollStyleListFragment fragment, DollActivity activity, DollViewModel viewModel) {
        this.fragment = fragment;
        this.activity = activity;
        this.viewModel = viewModel;
    }
}
