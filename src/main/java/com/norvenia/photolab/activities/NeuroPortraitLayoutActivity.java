package com.norvenia.photolab.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.norvenia.photolab.adapters.groups.NeuroPortraitLayoutGroup;
import com.norvenia.photolab.fragments.NeuroPortraitLayoutViewFragment;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.neuroport.NeuroLayout;
import com.norvenia.photolab.models.neuroport.NeuroLayoutResources;
import com.norvenia.photolab.models.neuroport.NeuroLayoutResourcesState;

import java.util.Arrays;

/** The processed portrait (a CropNRotateModel extra) in the layouts of the "neuro_layouts" JSON extra. */
public class NeuroPortraitLayoutActivity extends AppCompatActivity {
    public final MutableLiveData<NeuroLayoutResourcesState> state = new MutableLiveData<>();
    public CropNRotateModel model;
    public NeuroPortraitLayoutGroup group;
    public NeuroLayout selected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        model = getIntent().getParcelableExtra(CropNRotateModel.class.getName());
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        FrameLayout container = new FrameLayout(this);
        container.setId(View.generateViewId());
        root.addView(container, new LinearLayout.LayoutParams(-1, 0, 1f));
        RecyclerView carousel = new RecyclerView(this);
        carousel.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        group = new NeuroPortraitLayoutGroup(this, (holder, view) -> selectLayout(group.getItem(holder.getAdapterPosition())));
        group.layouts = Arrays.asList(new Gson().fromJson(getIntent().getStringExtra("neuro_layouts"), NeuroLayout[].class));
        carousel.setAdapter(group);
        root.addView(carousel);
        setContentView(root);
        getSupportFragmentManager().beginTransaction().add(container.getId(), new NeuroPortraitLayoutViewFragment()).commitNow();
        selectLayout(group.getItem(0));
    }

    public void selectLayout(NeuroLayout layout) {
        if (layout == null) {
            return;
        }
        selected = layout;
        group.selectedId = layout.id;
        group.checkedIds.add(layout.id);
        group.notifyDataSetChanged();
        state.setValue(new NeuroLayoutResourcesState(NeuroLayoutResourcesState.Status.READY, new NeuroLayoutResources(layout, model), null));
    }
}
