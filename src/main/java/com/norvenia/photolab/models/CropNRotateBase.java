/*
 * Holds a picked image's crop, rotation and flip, and carries them between components as a
 * Parcelable; the Parcel constructor reads the fields in the same order that writeToParcel writes
 * them.
 */
package com.norvenia.photolab.models;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

/** The user's crop (relative rect, 0..1), rotation in degrees and flip of a picked image. */
public class CropNRotateBase implements Parcelable {

    public RectF cropRect;
    public int rotateDegrees;
    public int flip;

    /**
     * A fresh value has a null crop rect, 0 degrees and flip 0.
     */
    public CropNRotateBase() {
    }

    protected CropNRotateBase(Parcel in) {
        cropRect = in.readParcelable(RectF.class.getClassLoader());
        rotateDegrees = in.readInt();
        flip = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here (rect, degrees, flip) must match the Parcel constructor; a null rect is
        // written and read back as null.
        dest.writeParcelable(cropRect, flags);
        dest.writeInt(rotateDegrees);
        dest.writeInt(flip);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CropNRotateBase> CREATOR = new Creator<CropNRotateBase>() {
        @Override
        public CropNRotateBase createFromParcel(Parcel in) {
            return new CropNRotateBase(in);
        }

        @Override
        public CropNRotateBase[] newArray(int size) {
            return new CropNRotateBase[size];
        }
    };
}
