/*
 * Holds one mask entry and carries it across a Parcel, writing index, type and mask in that order.
 */
package com.norvenia.photo.opeapi.retrofit;

import android.os.Parcel;
import android.os.Parcelable;

/** A mask the processing server takes for one photo: its index among the photos, its kind and its data. */
public class Mask implements Parcelable {

    public final int index;
    public final String type;
    public final String mask;

    public Mask(int index, String type, String mask) {
        this.index = index;
        this.type = type;
        this.mask = mask;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(index);
        dest.writeString(type);
        dest.writeString(mask);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    public static final Creator<Mask> CREATOR = new Creator<Mask>() {
        @Override
        public Mask createFromParcel(Parcel in) {
            // The reads must follow writeToParcel's order: the int, then type, then mask. Swapping
            // the two strings would exchange type and mask.
            return new Mask(in.readInt(), in.readString(), in.readString());
        }

        @Override
        public Mask[] newArray(int size) {
            return new Mask[size];
        }
    };
}
