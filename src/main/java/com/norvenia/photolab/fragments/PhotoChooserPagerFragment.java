/*
 * Runs three tabs over one RecyclerView: showTab swaps the layout manager and adapter, photos
 * being a grid of the storage-permission item, recents and device images, albums a list, search a
 * grid of web results. Images come from loader 1 as a cursor of ids filtered by bucketId, albums
 * and recents from background threads that post back to the main thread, tags and results from
 * loaders 2 and 3, whose ids must stay distinct. busy links the search start to paging on scroll.
 * Every pick ends in onPhotoPicked, which collects into chosen for a multi-photo effect or
 * forwards to the client or host activity.
 */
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
import android.widget.EditText;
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
import com.norvenia.photolab.adapters.PhotoChooserMultiSelectAdapter;
import com.norvenia.photolab.adapters.groups.PhotoChooserAlbumAdapter;
import com.norvenia.photolab.adapters.groups.PhotoChooserImageAdapter;
import com.norvenia.photolab.adapters.groups.PhotoChooserPermissionItemAdapter;
import com.norvenia.photolab.adapters.groups.PhotoChooserRecentAdapter;
import com.norvenia.photolab.controls.ProportionalFrameLayout;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.models.SizedImageUri;
import com.norvenia.photolab.adapters.groups.PhotoChooserWebTagAdapter;
import com.norvenia.photolab.adapters.viewholders.PhotoChooserViewHolder;
import com.norvenia.photolab.client.ImageSearchAPI;
import com.norvenia.photolab.loaders.ImageSearchLoader;
import com.norvenia.photolab.loaders.ImageTagLoader;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.network.OkHttpUtils;
import com.norvenia.photolab.models.AlbumData;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.PermissionHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.toast.ToastType;
import com.norvenia.stickers.data.ImageSource;
import com.norvenia.stickers.loaders.ImagesCursorLoader;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The gallery of the photo chooser: the device's images (or, without storage permission, the
 * item that asks for it), its albums, and the image web search. A pick goes to the client (the
 * effect's chooser) or to the host activity (a PhotoChooserListener); a multi-photo effect
 * collects its photos first.
 */
public class PhotoChooserPagerFragment extends ToolbarFragment implements OnItemClickListener {

    public static final String TAG = UtilsCommon.getTag(PhotoChooserPagerFragment.class.getSimpleName());
    /**
     * Equal to the order the tabs are added in onCreateView, since showTab is given tab positions
     * and tabs are selected by these values.
     */
    public static final int TAB_PHOTOS = 0, TAB_ALBUMS = 1, TAB_SEARCH = 2;
    /**
     * Retrofit's base URL; ImageSearchAPI paths resolve against it, and Retrofit rejects a base
     * URL not ending in a slash.
     */
    public static final String IMAGE_SEARCH_URL = "https://image-search.example/";

    /**
     * Used only when there is no client and the host activity implements it; its onImageSelected
     * takes tab before filter and category, unlike the client's.
     */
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

        /**
         * Unless overridden, a storage grant counts as a general permission change.
         */
        default void onStoragePermissionGranted() {
            onPermissionsChanged();
        }

        /**
         * Unless overridden, forwards with the same arguments in the same order to
         * onImageSelected.
         */
        default void onPhotosChosen(List<CropNRotateModel> models, String source, ImageView view, int position,
                                    String category, String tab, String extra) {
            onImageSelected(models, source, view, position, category, tab, extra);
        }
    }

    /** A screen that opens a camera of its own when the chooser's camera is asked for. */
    public interface OnCameraClickProcessor {
        /**
         * The default handles nothing; openCamera ignores the result.
         */
        default boolean onCameraClick() {
            return false;
        }
    }

    /**
     * Set by newInstance and not kept in the arguments, so a fragment the system re-creates has
     * none and picks go to the host activity.
     */
    public PhotoChooserClient client;
    public TemplateModel template;
    public PermissionHelper permissionHelper;
    public RecyclerView list;
    public TabLayout tabs;
    public int mTab = TAB_PHOTOS;
    /**
     * Null shows every image; otherwise the album's bucket, passed to ImageSource in the loader's
     * extras. onPhotoPicked and onBackPressed read it to tell that an album is open.
     */
    public String bucketId;
    /**
     * Album cover Uri, as a string, to bucket id, filled by loadAlbums on the main thread so
     * openAlbum can find an album's bucket; entries add up across loads and are never removed.
     */
    public final Map<String, String> albumBuckets = new LinkedHashMap<>();
    public PhotoChooserPermissionItemAdapter permissionAdapter;
    public PhotoChooserRecentAdapter recentAdapter;
    public PhotoChooserImageAdapter imageAdapter;
    public GroupRecyclerViewAdapter photosAdapter;
    public PhotoChooserAlbumAdapter albumAdapter;
    public GroupRecyclerViewAdapter albumsAdapter;
    public View searchPanel;
    public EditText searchQuery;
    public PhotoChooserWebTagAdapter tagAdapter;
    public WebImageAdapter webAdapter;
    public ImageSearchAPI imageSearchAPI;
    public String searchSource;
    /**
     * True while a search page loads; it blocks further paging from the scroll listener and is
     * cleared when loader 3 delivers.
     */
    public boolean busy;
    /**
     * Photos of a multi-photo effect in pick order; the drag callback reorders it in place and the
     * process button hands a copy on.
     */
    public final List<CropNRotateModel> chosen = new ArrayList<>();
    public PhotoChooserMultiSelectAdapter multiSelectAdapter;
    public View moveButton;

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
        // May be null; the default tab choice, onPhotoPicked and getMultiListFragment test for
        // that.
        template = requireArguments().getParcelable(TemplateModel.EXTRA);
        permissionHelper = new PermissionHelper(this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photo_chooser_pager, container, false);
        list = view.findViewById(R.id.photo_chooser_list);
        list.setLayoutManager(new GridLayoutManager(getContext(), 3));
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // At the end of the search's images the loader goes on from its last page.
                Loader<Object> loader = LoaderManager.getInstance(PhotoChooserPagerFragment.this).getLoader(3);
                // Pages only on the search tab, when idle, with a search loader that has not
                // reached its end and the last cell visible. With 30 results the last index is 29:
                // visible position 28 returns, 29 loads on. With no results both sides are -1, so
                // the position test does not hold paging back.
                if (mTab != TAB_SEARCH || busy || !(loader instanceof ImageSearchLoader) || ((ImageSearchLoader) loader).reachedEnd
                        || ((GridLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition() < webAdapter.getItemCount() - 1) {
                    return;
                }
                // Set before the reload so scroll events during it do not start another page.
                busy = true;
                ((ImageSearchLoader) loader).useOffset = true;
                // For a started loader this forces a new load; the callbacks registered in
                // onTagSelected get the result.
                loader.onContentChanged();
            }
        });
        permissionAdapter = new PhotoChooserPermissionItemAdapter(requireContext(), (holder, v) -> requestStoragePermission());
        imageAdapter = new PhotoChooserImageAdapter(requireContext(), getViewLifecycleOwner(), 3, this);
        recentAdapter = new PhotoChooserRecentAdapter(requireContext(), getViewLifecycleOwner(), savedInstanceState, this, null);
        photosAdapter = new GroupRecyclerViewAdapter(TAG, Arrays.asList(permissionAdapter, recentAdapter, imageAdapter));
        // The lambda reads albumAdapter at click time, by which point the field is assigned;
        // openAlbum returns on a null album.
        albumAdapter = new PhotoChooserAlbumAdapter(requireContext(), getViewLifecycleOwner(), Glide.with(this),
                (holder, v) -> openAlbum(albumAdapter.getItem(holder.getBindingAdapterPosition())));
        albumsAdapter = new GroupRecyclerViewAdapter(TAG, Arrays.asList(albumAdapter));
        // Built for each new view, on the app's OkHttp client with Gson to parse replies.
        imageSearchAPI = new Retrofit.Builder().baseUrl(IMAGE_SEARCH_URL).client(OkHttpUtils.getClient(requireContext()))
                .addConverterFactory(GsonConverterFactory.create()).build().create(ImageSearchAPI.class);
        searchPanel = view.findViewById(R.id.photo_chooser_search_panel);
        searchQuery = view.findViewById(R.id.photo_chooser_search_query);
        // Any editor action, such as the keyboard's search or done key, runs the typed text as a
        // search tag and is consumed.
        searchQuery.setOnEditorActionListener((v, actionId, event) -> {
            searchSource = "input";
            onTagSelected(v.getText().toString());
            return true;
        });
        tagAdapter = new PhotoChooserWebTagAdapter(requireContext());
        tagAdapter.onTagClickListener = new PhotoChooserWebTagClickHandler(this);
        RecyclerView tagList = view.findViewById(R.id.photo_chooser_tags);
        tagList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        tagList.setAdapter(tagAdapter);
        webAdapter = new WebImageAdapter(this);
        // Moves an item by removing it and inserting at the target index: with [A, B, C], moving 0
        // to 2 gives [B, C] and then [B, C, A].
        multiSelectAdapter = new PhotoChooserMultiSelectAdapter(this, chosen, (from, to) -> chosen.add(to, chosen.remove(from)));
        RecyclerView chosenList = view.findViewById(R.id.photo_chooser_selected);
        chosenList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        chosenList.setAdapter(multiSelectAdapter);
        // Lets the adapter's touch helper handle gestures on the chosen list.
        multiSelectAdapter.touchHelper.attachToRecyclerView(chosenList);
        // Hands over a copy, so later edits to chosen do not change what the receiver holds.
        view.findViewById(R.id.photo_chooser_process).setOnClickListener(v -> onPhotosChosen(new ArrayList<>(chosen)));
        moveButton = view.findViewById(R.id.photo_chooser_move);
        moveButton.setOnClickListener(v -> Utils.showToast(requireContext(), R.string.photo_chooser_move_hint, ToastType.MESSAGE));
        tabs = view.findViewById(R.id.photo_chooser_tabs);
        // The add order fixes each tab's position and must match TAB_PHOTOS, TAB_ALBUMS and
        // TAB_SEARCH.
        tabs.addTab(tabs.newTab().setText(R.string.photo_chooser_tab_photos));
        tabs.addTab(tabs.newTab().setText(R.string.photo_chooser_tab_albums));
        tabs.addTab(tabs.newTab().setText(R.string.photo_chooser_tab_search));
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
        // The template's flag makes search the first tab; without a template photos is first.
        int first = template != null && template.isIWSTabDefault() ? TAB_SEARCH : TAB_PHOTOS;
        tabs.selectTab(tabs.getTabAt(first));
        showTab(first);
        return view;
    }

    public void showTab(int tab) {
        mTab = tab;
        // The search field and tags show only on the search tab.
        searchPanel.setVisibility(tab == TAB_SEARCH ? View.VISIBLE : View.GONE);
        if (tab == TAB_ALBUMS) {
            // Each switch gets a new layout manager: albums a vertical list, the others a 3-column
            // grid.
            list.setLayoutManager(new LinearLayoutManager(getContext()));
            list.setAdapter(albumsAdapter);
            loadAlbums();
        } else if (tab == TAB_SEARCH) {
            list.setLayoutManager(new GridLayoutManager(getContext(), 3));
            list.setAdapter(webAdapter);
            // initLoader keeps an existing tag loader, so tags load once and later visits reuse
            // its result; anything but a List leaves the tags as they are.
            LoaderManager.getInstance(this).initLoader(2, null, new WebLoaderCallbacks() {
                @NonNull
                @Override
                public Loader<Object> onCreateLoader(int id, @Nullable Bundle args) {
                    return new ImageTagLoader(requireContext(), imageSearchAPI, template.legacyId);
                }

                @Override
                @SuppressWarnings("unchecked")
                public void onLoadFinished(@NonNull Loader<Object> loader, Object data) {
                    if (data instanceof List) {
                        tagAdapter.setTags((List<ImageSearchAPI.Tag>) data);
                    }
                }
            });
        } else {
            // The photos tab means all images, so any album filter is dropped.
            bucketId = null;
            list.setLayoutManager(new GridLayoutManager(getContext(), 3));
            list.setAdapter(photosAdapter);
            refresh();
        }
    }

    @Override
    public void refresh() {
        // Without storage permission only the permission item shows and the image grid is emptied;
        // the recents are left as they were.
        boolean granted = PermissionHelper.hasStoragePermissions(requireContext());
        permissionAdapter.setVisible(!granted);
        if (!granted) {
            imageAdapter.diffSetter.setData(new long[0]);
            return;
        }
        // Recents show only in the all-images view. They load on a new thread with the application
        // context, and the result is posted to the main thread, where the adapter is changed.
        if (bucketId == null) {
            android.content.Context context = requireContext().getApplicationContext();
            Handler main = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                List<SizedImageUri> recents = DbHelper.getInstance(context).loadRecents(4);
                main.post(() -> recentAdapter.setRecents(recents));
            }).start();
        } else {
            recentAdapter.setRecents(new ArrayList<>());
        }
        Bundle extras = new Bundle();
        extras.putString(ImageSource.EXTRA_BUCKET_ID, bucketId);
        // restartLoader drops the earlier cursor, so switching bucket does not deliver the old
        // bucket's images.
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
                // Copies column 0 of each row as an image id, which onItemClick turns into a
                // content Uri; 5 rows give 5 ids, a null cursor gives none, and a failed move
                // stops the copy early.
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
            // The result may come after the fragment is gone, and a denial changes nothing.
            if (UtilsCommon.isDead(this) || !PermissionHelper.isStoragePermissionGranted(result)) {
                return;
            }
            // The client hears of the grant before the grid reloads.
            if (client != null) {
                client.onStoragePermissionGranted();
            }
            refresh();
        });
    }

    public void loadAlbums() {
        // Without storage permission the album list is emptied and nothing is queried.
        if (!PermissionHelper.hasStoragePermissions(requireContext())) {
            albumAdapter.diffSetter.setData(new AlbumData[0]);
            return;
        }
        android.content.Context context = requireContext().getApplicationContext();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Map<String, AlbumData> albums = new LinkedHashMap<>();
            Map<String, String> buckets = new LinkedHashMap<>();
            // Rows come newest first by modification date, and try-with-resources closes the
            // cursor; a null cursor makes the loop end at once.
            try (Cursor c = context.getContentResolver().query(UtilsCommon.getImagesUri(),
                    new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME},
                    null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC")) {
                while (c != null && c.moveToNext()) {
                    String bucket = c.getString(1);
                    String name = c.getString(2);
                    // The first row of a bucket is its newest image and becomes its cover; later
                    // rows keep that cover and add one to the count, so a bucket with 3 images
                    // gives count 3. Re-putting a key keeps its LinkedHashMap position, so albums
                    // stay ordered by their newest image.
                    AlbumData old = albums.get(bucket);
                    Uri cover = old != null ? old.uri : ContentUris.withAppendedId(UtilsCommon.getImagesUri(), c.getLong(0));
                    albums.put(bucket, new AlbumData(name, false, old == null ? 1 : old.count + 1, cover));
                    buckets.put(String.valueOf(cover), bucket);
                }
            }
            // albumBuckets and the adapter are changed only on the main thread.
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
        // Shows the album in the photos grid without changing the selected tab; mTab is set so the
        // search paging stays off.
        mTab = TAB_PHOTOS;
        // A cover not in albumBuckets gives a null bucket, which shows all images.
        bucketId = albumBuckets.get(String.valueOf(album.uri));
        list.setLayoutManager(new GridLayoutManager(getContext(), 3));
        list.setAdapter(photosAdapter);
        refresh();
    }

    @Override
    public void onItemClick(RecyclerView.ViewHolder holder, View view) {
        // Maps the flat position to a group and an index in it; taps on the permission item or at
        // a stale position fall through to the return below.
        GroupRecyclerViewAdapter.PositionInfo info = photosAdapter.getPositionInfo(holder.getBindingAdapterPosition());
        if (info != null && info.groupAdapter == recentAdapter) {
            onPhotoPicked(recentAdapter.getItem(info.positionInGroup).uri, "recent", (ImageView) view.findViewById(android.R.id.icon), info.positionInGroup);
            return;
        }
        if (info == null || info.groupAdapter != imageAdapter || !imageAdapter.isValidPosition(info.positionInGroup)) {
            return;
        }
        // Image ids from the cursor become content Uris under the images collection.
        Uri uri = ContentUris.withAppendedId(UtilsCommon.getImagesUri(), imageAdapter.getItem(info.positionInGroup));
        onPhotoPicked(uri, "gallery", (ImageView) view.findViewById(android.R.id.icon), info.positionInGroup);
    }

    public void onPhotoPicked(Uri uri, String source, ImageView view, int position) {
        CropNRotateModel model = new CropNRotateModel(new ImageUriPair(uri, null, null, null));
        // A multi-photo effect only collects the pick, duplicates included, and shows the panel;
        // nothing is forwarded until the process button.
        if (template != null && template.isMultiTemplate()) {
            chosen.add(model);
            multiSelectAdapter.notifyItemInserted(chosen.size() - 1);
            requireView().findViewById(R.id.photo_chooser_multi_panel).setVisibility(View.VISIBLE);
            return;
        }
        List<CropNRotateModel> models = new ArrayList<>();
        models.add(model);
        // A search pick is "search"; otherwise an opened album gives "albums" and the full grid
        // "photos".
        String tab = mTab == TAB_SEARCH ? "search" : bucketId != null ? "albums" : "photos";
        if (client != null) {
            // The client takes category, tab and extra; the listener takes tab, filter and
            // category, so tab sits in a different slot for each.
            client.onImageSelected(models, source, view, position, null, tab, null);
        } else if (getActivity() instanceof PhotoChooserListener) {
            ((PhotoChooserListener) getActivity()).onImageSelected(models, source, view, position, tab, null, null);
        }
    }

    @SuppressWarnings("unchecked")
    public PhotoChooserPagerFragment getPhotoChooser() {
        return this;
    }

    /** The list of a multi-photo effect's chosen photos (this chooser's), else null. */
    @Nullable
    public PhotoChooserPagerFragment getMultiListFragment() {
        return template != null && template.isMultiTemplate() ? this : null;
    }

    public void scrollToTop() {
        list.scrollToPosition(0);
    }

    /**
     * Without a client the host activity, if it is a PhotoChooserListener, gets the photos with no
     * transition pairs.
     */
    public void onPhotosChosen(List<CropNRotateModel> models) {
        if (client != null) {
            client.openCrop(models);
        } else if (getActivity() instanceof PhotoChooserListener) {
            ((PhotoChooserListener) getActivity()).onImagesSelected(models);
        }
    }

    /** Back leaves an opened album for the album list. */
    public boolean onBackPressed() {
        // The tab listener also runs showTab on this selection, so the album list loads again.
        // With bucketId null this returns false and the caller handles back.
        if (bucketId != null) {
            tabs.selectTab(tabs.getTabAt(TAB_ALBUMS));
            showTab(TAB_ALBUMS);
            return true;
        }
        return false;
    }

    public void openCamera() {
        // The processor's result is ignored; with any other activity nothing opens.
        if (getActivity() instanceof OnCameraClickProcessor) {
            ((OnCameraClickProcessor) getActivity()).onCameraClick();
        }
    }

    public boolean isBusy() {
        return busy;
    }

    /** Searches the web for the tag (or typed query) and lists the images found. */
    public void onTagSelected(String tag) {
        searchQuery.setText(tag);
        // Set before the restart; cleared in onLoadFinished whether the search worked or not.
        busy = true;
        // restartLoader starts a fresh search loader for the new tag, dropping any earlier one.
        LoaderManager.getInstance(this).restartLoader(3, null, new WebLoaderCallbacks() {
            @NonNull
            @Override
            public Loader<Object> onCreateLoader(int id, @Nullable Bundle args) {
                return new ImageSearchLoader(requireContext(), imageSearchAPI, template.legacyId, tag, 0);
            }

            @Override
            public void onLoadFinished(@NonNull Loader<Object> loader, Object data) {
                busy = false;
                if (data instanceof ImageSearchAPI.SearchResult) {
                    // The adapter shows exactly the list of the latest result.
                    webAdapter.images = ((ImageSearchAPI.SearchResult) data).value;
                    webAdapter.notifyDataSetChanged();
                } else {
                    // Any other result is taken to be the Throwable the load failed with.
                    ErrorHandler.handle(requireContext(), TAG, (Throwable) data);
                }
            }
        });
    }

    /**
     * Shared by loaders 2 and 3, which hold no data that needs releasing on reset.
     */
    public abstract static class WebLoaderCallbacks implements LoaderManager.LoaderCallbacks<Object> {
        @Override
        public void onLoaderReset(@NonNull Loader<Object> loader) {
        }
    }

    /** The images the web search found, by their thumbnails; a tap picks the image. */
    public static class WebImageAdapter extends RecyclerView.Adapter<PhotoChooserViewHolder> implements OnItemClickListener {
        /**
         * Holds the fragment so a tap can go to onPhotoPicked.
         */
        public final PhotoChooserPagerFragment fragment;
        public List<ImageSearchAPI.Image> images;

        public WebImageAdapter(PhotoChooserPagerFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public int getItemCount() {
            // No search yet means no cells.
            return images == null ? 0 : images.size();
        }

        @NonNull
        @Override
        public PhotoChooserViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            PhotoChooserViewHolder holder = new PhotoChooserViewHolder(LayoutInflater.from(parent.getContext()), parent);
            // square cells, so that the list has an end to scroll to before the thumbnails load
            ((ProportionalFrameLayout) holder.itemView).setRatio(1f);
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull PhotoChooserViewHolder holder, int position) {
            // Glide tied to the fragment stops loads with its lifecycle; the thumbnail shown is
            // not the image picked.
            Glide.with(fragment).load(images.get(position).thumbnailUrl).centerCrop().into(holder.iconView);
            holder.onItemClickListener = this;
        }

        @Override
        public void onItemClick(RecyclerView.ViewHolder holder, View view) {
            // A tap picks the full image from contentUrl, not the thumbnail, at the holder's
            // current position.
            int position = holder.getBindingAdapterPosition();
            fragment.onPhotoPicked(Uri.parse(images.get(position).contentUrl), "search",
                    ((PhotoChooserViewHolder) holder).iconView, position);
        }
    }
}
