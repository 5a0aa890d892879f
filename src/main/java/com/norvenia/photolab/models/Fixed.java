package com.norvenia.photolab.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The multi-photo setup's answer (returned under EXTRA) that a post of several source images may go
 * ahead; create() gives it for a post of one image.
 */
public class Fixed implements Parcelable {

    public static final String EXTRA = "fixed";

    public static Fixed create() {
        return new Fixed();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Fixed> CREATOR = new Creator<Fixed>() {
        @Override
        public Fixed createFromParcel(Parcel in) {
            return new Fixed();
        }

        @Override
        public Fixed[] newArray(int size) {
            return new Fixed[size];
        }
    };
}
