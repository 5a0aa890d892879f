/*
 * Carries one picked image through its stages: the source, the local cache and the uploaded copy,
 * plus an optional identifier. It parcels these four values so that screens can pass it under
 * EXTRA.
 */
package com.norvenia.photolab.models;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A picked image: its source uri, the local cached copy, the uploaded (remote) copy, and the
 * identifier analytics reports it by.
 */
public class ImageUriPair implements Parcelable {

    public static final String EXTRA = "image_uri_pair";

    public final SizedImageUri source;
    public final Uri cache;
    public final Uri remote;
    public final String localIdentifier;

    public ImageUriPair(Uri source, Uri cache, Uri remote, String localIdentifier) {
        // The source is wrapped with no size, so source.size is always null in this class.
        this.source = new SizedImageUri(source);
        this.cache = cache;
        this.remote = remote;
        this.localIdentifier = localIdentifier;
    }

    /** The given identifier, else the source uri's last path segment. */
    public String getLocalIdentifier(Context context) {
        // A null identifier falls back to the source uri's last path segment, e.g. a uri ending in
        // /images/42 gives "42"; with no source uri the result is null.
        return localIdentifier != null ? localIdentifier
                : source.uri != null ? source.uri.getLastPathSegment() : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the source uri is written, not its size, and the order (uri, cache, remote,
        // identifier) must match createFromParcel.
        dest.writeParcelable(source.uri, flags);
        dest.writeParcelable(cache, flags);
        dest.writeParcelable(remote, flags);
        dest.writeString(localIdentifier);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ImageUriPair> CREATOR = new Creator<ImageUriPair>() {
        @Override
        public ImageUriPair createFromParcel(Parcel in) {
            // All three uris are read with the Uri class loader, in the order they were written.
            ClassLoader cl = Uri.class.getClassLoader();
            return new ImageUriPair(in.readParcelable(cl), in.readParcelable(cl), in.readParcelable(cl), in.readString());
        }

        @Override
        public ImageUriPair[] newArray(int size) {
            return new ImageUriPair[size];
        }
    };
}
