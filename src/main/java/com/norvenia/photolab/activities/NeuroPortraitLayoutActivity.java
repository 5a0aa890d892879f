/*
 * Shows a processed portrait over a carousel of layouts, with the whole view built in code: a
 * fragment container above a horizontal RecyclerView. The layouts come from the config's settings
 * for the template, and only when it is a NeuroPortraitStyleModel. Picking a layout marks it
 * selected and checked in the group and sets a READY state holding the layout and portrait model
 * on the state LiveData. createIntent returns null when there would be nothing to show, so callers
 * must check for null.
 */
package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.photolab.adapters.groups.NeuroPortraitLayoutGroup;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.fragments.NeuroPortraitLayoutViewFragment;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.models.neuroport.NeuroLayout;
import com.norvenia.photolab.models.neuroport.NeuroLayoutResources;
import com.norvenia.photolab.models.neuroport.NeuroLayoutResourcesState;
import com.norvenia.photolab.models.neuroport.NeuroPortraitStyleModel;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.List;

/** The processed portrait (a CropNRotateModel extra) in the layouts of its neuro-portrait style (the template extra). */
public class NeuroPortraitLayoutActivity extends AppCompatActivity {
    /**
     * Set with setValue, so only from the main thread.
     */
    public final MutableLiveData<NeuroLayoutResourcesState> state = new MutableLiveData<>();
    public CropNRotateModel model;
    public NeuroPortraitLayoutGroup group;
    public NeuroLayout selected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The portrait is read under its class name, the same key createIntent writes.
        model = getIntent().getParcelableExtra(CropNRotateModel.class.getName());
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        FrameLayout container = new FrameLayout(this);
        Fragment restored = getSupportFragmentManager().findFragmentByTag(NeuroPortraitLayoutViewFragment.class.getName());
        // The restored fragment's id is reused so the new container has the id the fragment
        // manager reattaches it to; a fresh id would leave it without a container.
        container.setId(restored != null ? restored.getId() : View.generateViewId());
        root.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        RecyclerView carousel = new RecyclerView(this);
        carousel.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        // The tapped holder's adapter position is mapped back to its layout.
        group = new NeuroPortraitLayoutGroup(this, (holder, view) -> selectLayout(group.getItem(holder.getAdapterPosition())));
        group.layouts = layouts(this, getIntent().getParcelableExtra(TemplateModel.EXTRA));
        carousel.setAdapter(group);
        root.addView(carousel);
        setContentView(root);
        if (restored == null) {
            // commitNow attaches the fragment synchronously, before the first selection below.
            getSupportFragmentManager().beginTransaction().add(container.getId(), new NeuroPortraitLayoutViewFragment(), NeuroPortraitLayoutViewFragment.class.getName()).commitNow();
        }
        // The first layout is selected on every creation, including after recreation, because the
        // selection is not saved.
        selectLayout(group.getItem(0));
    }

    public void selectLayout(NeuroLayout layout) {
        if (layout == null) {
            // Covers a null item, such as an empty carousel.
            return;
        }
        selected = layout;
        group.selectedId = layout.id;
        // checkedIds accumulates every layout ever picked, while selectedId holds only the latest
        // one.
        group.checkedIds.add(layout.id);
        group.notifyDataSetChanged();
        state.setValue(new NeuroLayoutResourcesState(NeuroLayoutResourcesState.Status.READY, new NeuroLayoutResources(layout, model), null));
    }

    /** The config's layouts of a neuro-portrait style (null for other templates). */
    static List<NeuroLayout> layouts(Context context, TemplateModel template) {
        // Any template that is not a NeuroPortraitStyleModel gives null, and so does a style
        // missing from the settings.
        Settings.NeuroPortraitStyle style = template instanceof NeuroPortraitStyleModel ? Settings.getNeuroPortraitStyle(context, (int) template.id) : null;
        return style == null ? null : style.getLayouts();
    }

    /** The layout screen of a processing result, or null unless its template is a neuro-portrait style with layouts. */
    public static Intent createIntent(Context context, TemplateModel template, ProcessingResultEvent result) {
        // A null result, or a template without layouts, gives no intent.
        if (result == null || UtilsCommon.isEmpty(layouts(context, template))) {
            return null;
        }
        // The result's uri and remote uri fill the portrait's ImageUriPair, and its other two
        // slots are null.
        return new Intent(context, NeuroPortraitLayoutActivity.class).putExtra(TemplateModel.EXTRA, template)
                .putExtra(CropNRotateModel.class.getName(), new CropNRotateModel(new ImageUriPair(result.resultUri, null, result.remoteUri, null)));
    }
}
