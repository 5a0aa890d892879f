package com.norvenia.photolab.fragments;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;
import com.informe.halloween.R;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.groups.PhotoChooserAlbumAdapter;
import com.norvenia.photolab.adapters.groups.PhotoChooserImageAdapter;
import com.norvenia.photolab.adapters.groups.PhotoChooserPermissionItemAdapter;
import com.norvenia.photolab.models.AlbumData;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.PermissionHelper;
import com.norvenia.stickers.data.ImageSource;
import com.norvenia.stickers.loaders.ImagesCursorLoader;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The gallery of the photo chooser: the device's images (or, without storage permission, the
 * item that asks for it), its albums, and the image web search. A pick goes to the client (the
 * effect's chooser) or to the host activity (a PhotoChooserListener); a multi-photo effect
 * collects its photos first.
 */
public class PhotoChooserPagerFragment extends ToolbarFragment implements OnItemClickListener {

    public static final String TAG = UtilsCommon.getTag(PhotoChooserPagerFragment.class.getSimpleName());
    public static final int TAB_PHOTOS = 0, TAB_ALBUMS = 1;

    public interface PhotoChooserListener {
        void onImageSelected(List<CropNRotateModel> models, String source, ImageView view, int position,
                             String tab, String filter, String category);

        void onImagesSelected(List<CropNRotateModel> models, Pair<View, String>... transition);
    }

    public interface PhotoChooserClient {
        void onImageSelected(List<CropNRotateModel> models, String source, ImageView view, int position,
                             String category, String tab, String extra);

        void openCrop(List<CropNRotateModel> models, Pair<View, String>... pairs);

        double getSessionId();

        void onPermissionsChanged();

        default void onStoragePermissionGranted() {
            onPermissionsChanged();
        }

        default void onPhotosChosen(List<CropNRotateModel> models, String source, ImageView view, int position,
                                    String category, String tab, String extra) {
            onImageSelected(models, source, view, position, category, tab, extra);
        }
    }

    public interface OnCameraClickProcessor {
        boolean onCameraClick();
    }

    public PhotoChooserClient client;
    public TemplateModel template;
    public PermissionHelper permissionHelper;
    public RecyclerView list;
    public TabLayout tabs;
    public int mTab = TAB_PHOTOS;
    public String bucketId;
    public final Map<String, String> albumBuckets = new LinkedHashMap<>();
    public PhotoChooserPermissionItemAdapter permissionAdapter;
    public PhotoChooserImageAdapter imageAdapter;
    public GroupRecyclerViewAdapter photosAdapter;
    public PhotoChooserAlbumAdapter albumAdapter;
    public GroupRecyclerViewAdapter albumsAdapter;

    public static PhotoChooserPagerFragment newInstance(TemplateModel template, @Nullable CropNRotateModel[] models,
                                                        @Nullable PhotoChooserClient client, boolean withTabs) {
        PhotoChooserPagerFragment fragment = new PhotoChooserPagerFragment();
        Bundle args = new Bundle();
        args.putParcelable(TemplateModel.EXTRA, template);
        args.putParcelableArray(CropNRotateModel.TAG, models);
        fragment.setArguments(args);
        fragment.client = client;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        template = requireArguments().getParcelable(TemplateModel.EXTRA);
        permissionHelper = new PermissionHelper(this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photo_chooser_pager, container, false);
        list = view.findViewById(R.id.photo_chooser_list);
        list.setLayoutManager(new GridLayoutManager(getContext(), 3));
        permissionAdapter = new PhotoChooserPermissionItemAdapter(requireContext(), (holder, v) -> requestStoragePermission());
        imageAdapter = new PhotoChooserImageAdapter(requireContext(), getViewLifecycleOwner(), 3, this);
        photosAdapter = new GroupRecyclerViewAdapter(TAG, Arrays.asList(permissionAdapter, imageAdapter));
        albumAdapter = new PhotoChooserAlbumAdapter(requireContext(), getViewLifecycleOwner(), Glide.with(this),
                (holder, v) -> openAlbum(albumAdapter.getItem(holder.getBindingAdapterPosition())));
        albumsAdapter = new GroupRecyclerViewAdapter(TAG, Arrays.asList(albumAdapter));
        tabs = view.findViewById(R.id.photo_chooser_tabs);
        tabs.addTab(tabs.newTab().setText(R.string.photo_chooser_tab_photos));
        tabs.addTab(tabs.newTab().setText(R.string.photo_chooser_tab_albums));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }
        });
        showTab(TAB_PHOTOS);
        return view;
    }

    public void showTab(int tab) {
        mTab = tab;
        if (tab == TAB_ALBUMS) {
            list.setLayoutManager(new LinearLayoutManager(getContext()));
            list.setAdapter(albumsAdapter);
            loadAlbums();
        } else {
            bucketId = null;
            list.setLayoutManager(new GridLayoutManager(getContext(), 3));
            list.setAdapter(photosAdapter);
            refresh();
        }
    }

    @Override
    public void refresh() {
        boolean granted = PermissionHelper.hasStoragePermissions(requireContext());
        permissionAdapter.setVisible(!granted);
        if (!granted) {
            imageAdapter.diffSetter.setData(new long[0]);
            return;
        }
        Bundle extras = new Bundle();
        extras.putString(ImageSource.EXTRA_BUCKET_ID, bucketId);
        LoaderManager.getInstance(this).restartLoader(1, extras, new LoaderManager.LoaderCallbacks<Object>() {
            @NonNull
            @Override
            @SuppressWarnings("unchecked")
            public Loader<Object> onCreateLoader(int id, @Nullable Bundle args) {
                return new ImagesCursorLoader(requireContext(), new ImageSource(), args);
            }

            @Override
            public void onLoadFinished(@NonNull Loader<Object> loader, Object data) {
                Cursor cursor = (Cursor) data;
                long[] ids = new long[cursor == null ? 0 : cursor.getCount()];
                for (int i = 0; i < ids.length && cursor.moveToPosition(i); i++) {
                    ids[i] = cursor.getLong(0);
                }
                imageAdapter.diffSetter.setData(ids);
            }

            @Override
            public void onLoaderReset(@NonNull Loader<Object> loader) {
            }
        });
    }

    public void requestStoragePermission() {
        permissionHelper.requestPermissions(new String[]{PermissionHelper.STORAGE_PERMISSION}, true, result -> {
            if (UtilsCommon.isDead(this) || !PermissionHelper.isStoragePermissionGranted(result)) {
                return;
            }
            if (client != null) {
                client.onStoragePermissionGranted();
            }
            refresh();
        });
    }

    public void loadAlbums() {
        if (!PermissionHelper.hasStoragePermissions(requireContext())) {
            albumAdapter.diffSetter.setData(new AlbumData[0]);
            return;
        }
        android.content.Context context = requireContext().getApplicationContext();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Map<String, AlbumData> albums = new LinkedHashMap<>();
            Map<String, String> buckets = new LinkedHashMap<>();
            try (Cursor c = context.getContentResolver().query(UtilsCommon.getImagesUri(),
                    new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME},
                    null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC")) {
                while (c != null && c.moveToNext()) {
                    String name = c.getString(2);
                    AlbumData old = albums.get(name);
                    Uri cover = old != null ? old.uri : ContentUris.withAppendedId(UtilsCommon.getImagesUri(), c.getLong(0));
                    albums.put(name, new AlbumData(name, false, old == null ? 1 : old.count + 1, cover));
                    buckets.put(name, c.getString(1));
                }
            }
            main.post(() -> {
                albumBuckets.putAll(buckets);
                albumAdapter.diffSetter.setData(albums.values().toArray(new AlbumData[0]));
            });
        }).start();
    }

    public void openAlbum(AlbumData album) {
        if (album == null) {
            return;
        }
        mTab = TAB_PHOTOS;
        bucketId = albumBuckets.get(album.albumName);
        list.setLayoutManager(new GridLayoutManager(getContext(), 3));
        list.setAdapter(photosAdapter);
        refresh();
    }

    @Override
    public void onItemClick(RecyclerView.ViewHolder holder, View view) {
        GroupRecyclerViewAdapter.PositionInfo info = photosAdapter.getPositionInfo(holder.getBindingAdapterPosition());
        if (info == null || info.groupAdapter != imageAdapter || !imageAdapter.isValidPosition(info.positionInGroup)) {
            return;
        }
        Uri uri = ContentUris.withAppendedId(UtilsCommon.getImagesUri(), imageAdapter.getItem(info.positionInGroup));
        onPhotoPicked(uri, "gallery", (ImageView) view.findViewById(android.R.id.icon), info.positionInGroup);
    }

    public void onPhotoPicked(Uri uri, String source, ImageView view, int position) {
        CropNRotateModel model = new CropNRotateModel(new ImageUriPair(uri, null, null, null));
        List<CropNRotateModel> models = new ArrayList<>();
        models.add(model);
        String tab = bucketId != null ? "albums" : "photos";
        if (client != null) {
            client.onImageSelected(models, source, view, position, null, tab, null);
        } else if (getActivity() instanceof PhotoChooserListener) {
            ((PhotoChooserListener) getActivity()).onImageSelected(models, source, view, position, tab, null, null);
        }
    }

    @SuppressWarnings("unchecked")
    public void onPhotosChosen(List<CropNRotateModel> models) {
        if (client != null) {
            client.openCrop(models);
        } else if (getActivity() instanceof PhotoChooserListener) {
            ((PhotoChooserListener) getActivity()).onImagesSelected(models);
        }
    }

    /** Back leaves an opened album for the album list. */
    public boolean onBackPressed() {
        if (bucketId != null) {
            tabs.selectTab(tabs.getTabAt(TAB_ALBUMS));
            showTab(TAB_ALBUMS);
            return true;
        }
        return false;
    }

    public void openCamera() {
        if (getActivity() instanceof OnCameraClickProcessor) {
            ((OnCameraClickProcessor) getActivity()).onCameraClick();
        }
    }
}
