package com.norvenia.photolab.models;

import android.os.Parcel;
import android.os.Parcelable;

/** A picked image with the crop and rotation the user chose for it. */
public class CropNRotateModel implements Parcelable {

    public static final String TAG = "VM-CropNRotateModel";

    public final ImageUriPair uriPair;
    public final CropNRotateBase cropNRotate;

    public CropNRotateModel(ImageUriPair uriPair) {
        this(uriPair, new CropNRotateBase());
    }

    public CropNRotateModel(ImageUriPair uriPair, CropNRotateBase cropNRotate) {
        this.uriPair = uriPair;
        this.cropNRotate = cropNRotate;
    }

    /** Already uploaded (a result of an earlier step): it goes back as it is, without crop. */
    public boolean isLockedOrResult() {
        return uriPair.remote != null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(uriPair, flags);
        dest.writeParcelable(cropNRotate, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CropNRotateModel> CREATOR = new Creator<CropNRotateModel>() {
        @Override
        public CropNRotateModel createFromParcel(Parcel in) {
            return new CropNRotateModel(in.readParcelable(ImageUriPair.class.getClassLoader()),
                    in.readParcelable(CropNRotateBase.class.getClassLoader()));
        }

        @Override
        public CropNRotateModel[] newArray(int size) {
            return new CropNRotateModel[size];
        }
    };
}
