/*
 * onViewCreated registers a content observer on the main thread, loads the stored catalog right
 * away and starts a catalog sync on a background thread. Each change reloads the groups. One
 * adapter class serves both lists: the groups list, which also acts as the drawer, and a
 * three-column grid of the shown group's stickers, where a tap toggles the sticker's selection in
 * the activity.
 */
package com.norvenia.stickers.fragments;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.norvenia.stickers.R;
import com.norvenia.stickers.activity.SticksCollection;
import com.norvenia.stickers.data.StickerCollectionSource;
import com.norvenia.stickers.models.StickersGroup;
import com.norvenia.stickers.sync.SyncStickerService;
import com.norvenia.stickers.utils.UriHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The sticker picker's content: a drawer of the synced groups over the stickers of the chosen
 * one. Starts a catalog sync and rereads the groups when SyncStickerService.SYNC_URI changes.
 * Choosing a group whose files are not on the device hands it to the screen to buy or download.
 */
public class StickersFragment extends Fragment {

    /** The groups panel. */
    public static class NaviDrawer {
        private final View panel;

        NaviDrawer(View panel) {
            this.panel = panel;
        }

        public boolean isOpened() {
            // The drawer is the groups list itself; visible counts as open.
            return panel.getVisibility() == View.VISIBLE;
        }

        public void close() {
            panel.setVisibility(View.GONE);
        }
    }

    public NaviDrawer naviDrawer;
    public final ArrayList<StickersGroup> groups = new ArrayList<>();
    public StickersGroup shownGroup;
    private final Adapter groupsAdapter = new Adapter(true);
    private final Adapter stickersAdapter = new Adapter(false);
    private ContentObserver observer;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.stckr_stickers_fragment, container, false);
        RecyclerView groupsList = view.findViewById(R.id.groups_list);
        groupsList.setLayoutManager(new LinearLayoutManager(getContext()));
        groupsList.setAdapter(groupsAdapter);
        RecyclerView stickersList = view.findViewById(R.id.stickers_list);
        stickersList.setLayoutManager(new GridLayoutManager(getContext(), 3));
        stickersList.setAdapter(stickersAdapter);
        naviDrawer = new NaviDrawer(groupsList);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // The handler on the main looper makes reload run on the UI thread, where the adapters may
        // be touched.
        observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                reload();
            }
        };
        // With descendants set to true, changes to uris under SYNC_URI also trigger a reload.
        requireContext().getContentResolver().registerContentObserver(SyncStickerService.SYNC_URI, true, observer);
        // Shows the catalog from the last sync at once, before the new sync ends.
        reload();
        final android.content.Context app = requireContext().getApplicationContext();
        // Passes the application context, so the thread does not hold the fragment's context.
        new Thread(() -> SyncStickerService.sync(app), "VM-StickerSync").start();
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onViewCreated, so no reloads reach a view that is gone.
        requireContext().getContentResolver().unregisterContentObserver(observer);
        super.onDestroyView();
    }

    public void reload() {
        // Guards against a change notice arriving after the fragment has left its activity.
        if (getContext() == null) return;
        groups.clear();
        groups.addAll(new StickerCollectionSource(requireContext()).getGroups());
        if (shownGroup != null) {
            for (StickersGroup group : groups) {
                // The reload builds new group objects, so the shown group is found again by name
                // to pick up its new uris and loaded state.
                if (group.groupName.equals(shownGroup.groupName)) showGroup(group);
            }
        }
        groupsAdapter.notifyDataSetChanged();
    }

    public void onGroupClick(StickersGroup group) {
        SticksCollection activity = (SticksCollection) requireActivity();
        // The activity records the chosen group before either branch, so buyStickerGroup works on
        // this group.
        activity.stickersGroup = group;
        if (group.isLoaded()) {
            showGroup(group);
            naviDrawer.close();
        } else {
            activity.buyStickerGroup(null);
        }
    }

    /**
     * Also updates the activity's group, so the activity and this fragment agree on the current
     * group.
     */
    private void showGroup(StickersGroup group) {
        shownGroup = group;
        ((SticksCollection) requireActivity()).stickersGroup = group;
        stickersAdapter.notifyDataSetChanged();
    }

    private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final boolean isGroups;

        Adapter(boolean isGroups) {
            this.isGroups = isGroups;
        }

        private List<Uri> stickers() {
            // With no group shown, the sticker grid is empty.
            return shownGroup != null ? shownGroup.uris : new ArrayList<>();
        }

        @Override
        public int getItemCount() {
            return isGroups ? groups.size() : stickers().size();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    isGroups ? R.layout.stckr_group_item : R.layout.stckr_sticker_item, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (isGroups) {
                StickersGroup group = groups.get(position);
                ((TextView) holder.itemView).setText(group.groupName);
                holder.itemView.setOnClickListener(v -> onGroupClick(group));
                return;
            }
            Uri uri = stickers().get(position);
            SticksCollection activity = (SticksCollection) requireActivity();
            ImageView image = (ImageView) holder.itemView;
            Glide.with(image).load(UriHelper.toImageUri(activity, uri)).into(image);
            // Activated marks a sticker that is already selected in the activity.
            image.setActivated(activity.isSelectedImage(uri));
            image.setOnClickListener(v -> {
                activity.toggleImageUri(uri);
                // The tapped view is updated in place, without rebinding the list.
                v.setActivated(activity.isSelectedImage(uri));
            });
        }
    }
}
