/*
 * Pairs a picked image's uris with its crop and rotation, two flags and optional alternative
 * masks, parcels them all, and turns them into an ImageProcessModel that points at the uploaded
 * copy. The shorter constructors chain to the full one with an empty crop, both flags false and no
 * masks.
 */
package com.norvenia.photolab.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.photo.opeapi.ImageProcessModel;
import com.norvenia.photo.opeapi.retrofit.Mask;

import java.util.List;

/** A picked image with the crop and rotation the user chose for it. */
public class CropNRotateModel implements Parcelable {

    public static final String TAG = "VM-CropNRotateModel";

    public final ImageUriPair uriPair;
    public final CropNRotateBase cropNRotate;
    /** Locked: the crop may not change; result: the image is a processing result already on the server. */
    public final boolean isLocked;
    public final boolean isResult;
    public final List<Mask> altMasks;

    public CropNRotateModel(ImageUriPair uriPair) {
        this(uriPair, new CropNRotateBase());
    }

    public CropNRotateModel(ImageUriPair uriPair, CropNRotateBase cropNRotate) {
        this(uriPair, cropNRotate, false, false, null);
    }

    public CropNRotateModel(ImageUriPair uriPair, CropNRotateBase cropNRotate, boolean isLocked, boolean isResult, List<Mask> altMasks) {
        this.uriPair = uriPair;
        this.cropNRotate = cropNRotate;
        this.isLocked = isLocked;
        this.isResult = isResult;
        this.altMasks = altMasks;
    }

    /**
     * True when either flag is set, so a server result counts as locked even when isLocked is
     * false.
     */
    public boolean isLockedOrResult() {
        return isLocked || isResult;
    }

    /** The image as already uploaded (its remote uri), with this crop and rotation. */
    public ImageProcessModel toImageProcessModel() {
        // Only the remote uri is used, with no known size, and the same SizedImageUri is passed as
        // both image arguments.
        SizedImageUri remote = new SizedImageUri(uriPair.remote);
        return new ImageProcessModel(remote, remote, cropNRotate, altMasks);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(uriPair, flags);
        dest.writeParcelable(cropNRotate, flags);
        // Booleans travel as ints, 1 for true, and are read back as true for any nonzero value.
        dest.writeInt(isLocked ? 1 : 0);
        dest.writeInt(isResult ? 1 : 0);
        // A null mask list is written so that createTypedArrayList gives null back, which keeps
        // "no masks" apart from an empty list.
        dest.writeTypedList(altMasks);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CropNRotateModel> CREATOR = new Creator<CropNRotateModel>() {
        @Override
        public CropNRotateModel createFromParcel(Parcel in) {
            // Reads in write order: uri pair, crop, locked, result, masks. Java evaluates
            // arguments left to right, which keeps the two boolean ints in their places.
            return new CropNRotateModel(in.readParcelable(ImageUriPair.class.getClassLoader()),
                    in.readParcelable(CropNRotateBase.class.getClassLoader()), in.readInt() != 0,
                    in.readInt() != 0, in.createTypedArrayList(Mask.CREATOR));
        }

        @Override
        public CropNRotateModel[] newArray(int size) {
            return new CropNRotateModel[size];
        }
    };
}
