package com.norvenia.stickers.models;

import android.content.Context;
import android.net.Uri;

import com.norvenia.stickers.R;
import com.norvenia.stickers.utils.Utils;
import com.norvenia.stickers.utils.toast.ToastType;

import java.util.ArrayList;

/**
 * Holds the selected images. occupied slots are already taken by stickers on the picture, so at
 * most max - occupied images can be selected; a toggle beyond that is refused with a toast.
 */
public class SimpleImageSelectorImpl {
    public interface Callback {
        void onSelectedImagesChanged();
    }

    private final Context context;
    private final int occupied;
    private final int max;
    private final Callback callback;
    private ArrayList<Uri> selected = new ArrayList<>();

    public SimpleImageSelectorImpl(Context context, int occupied, int max, Callback callback) {
        this.context = context;
        this.occupied = occupied;
        this.max = max;
        this.callback = callback;
    }

    public int getCount() {
        return selected.size();
    }

    public ArrayList<Uri> getSelectedImages() {
        return selected;
    }

    public void setSelectedImages(ArrayList<Uri> uris) {
        selected = uris != null ? uris : new ArrayList<>();
        callback.onSelectedImagesChanged();
    }

    /** Adds or removes the uri; false when it is refused at the limit. */
    public boolean toggleImageUri(Uri uri) {
        if (!selected.remove(uri)) {
            if (maxImageStickers()) {
                Utils.showToast(context, R.string.stickers_limit, ToastType.MESSAGE);
                return false;
            }
            selected.add(uri);
        }
        callback.onSelectedImagesChanged();
        return true;
    }

    public boolean isSelectedImage(Uri uri) {
        return selected.contains(uri);
    }

    public boolean maxImageStickers() {
        return occupied + selected.size() >= max;
    }
}
