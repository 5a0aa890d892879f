/*
 * An immutable album entry for the chooser list. areItemTheSame matches by name and Google Photos
 * flag, so a list differ treats the row as the same album. equals also requires the same count and
 * cover uri, so a changed count or cover redraws the row.
 */
package com.norvenia.photolab.models;

import android.net.Uri;
import android.text.TextUtils;

import com.norvenia.photolab.diffutil.SameItem;

import java.util.Objects;

/** A photo album of the photo chooser: its name, image count and cover image. */
public class AlbumData implements SameItem {

    public final String albumName;
    public final boolean isGooglePhotosAlbum;
    public final int count;
    public final Uri uri;

    public AlbumData(String albumName, boolean isGooglePhotosAlbum, int count, Uri uri) {
        this.albumName = albumName;
        this.isGooglePhotosAlbum = isGooglePhotosAlbum;
        this.count = count;
        this.uri = uri;
    }

    @Override
    public boolean areItemTheSame(Object other) {
        return other instanceof AlbumData && TextUtils.equals(albumName, ((AlbumData) other).albumName)
                && isGooglePhotosAlbum == ((AlbumData) other).isGooglePhotosAlbum;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // areItemTheSame has already checked that o is an AlbumData, so the cast below cannot
        // fail.
        if (!areItemTheSame(o)) return false;
        AlbumData that = (AlbumData) o;
        return count == that.count && Objects.equals(uri, that.uri);
    }

    @Override
    public int hashCode() {
        return Objects.hash(albumName, isGooglePhotosAlbum, count, uri);
    }
}
