/*
 * Pairs an image uri with an optional pixel size and parcels both, writing -1 for the width and
 * height when the size is unknown.
 */
package com.norvenia.photolab.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Size;

/** An image uri with its pixel size, when known. */
public class SizedImageUri implements Parcelable {

    public final Uri uri;
    public final Size size;

    public SizedImageUri(Uri uri) {
        this(uri, null);
    }

    public SizedImageUri(Uri uri, Size size) {
        this.uri = uri;
        this.size = size;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(uri, flags);
        // -1 marks a missing size, and createFromParcel checks only the width, so a null size
        // comes back as null.
        dest.writeInt(size != null ? size.getWidth() : -1);
        dest.writeInt(size != null ? size.getHeight() : -1);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SizedImageUri> CREATOR = new Creator<SizedImageUri>() {
        @Override
        public SizedImageUri createFromParcel(Parcel in) {
            Uri uri = in.readParcelable(Uri.class.getClassLoader());
            int w = in.readInt();
            int h = in.readInt();
            // A width read as -1 gives a null size; otherwise, e.g., 640 and 480 become a 640x480
            // Size.
            return new SizedImageUri(uri, w < 0 ? null : new Size(w, h));
        }

        @Override
        public SizedImageUri[] newArray(int size) {
            return new SizedImageUri[size];
        }
    };
}
