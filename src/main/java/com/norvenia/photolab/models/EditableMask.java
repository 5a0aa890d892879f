package com.norvenia.photolab.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.photo.opeapi.retrofit.Mask;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.gson.Helper;

import java.util.ArrayList;

/** A mask of a photo that the mask editor edits, with that photo. */
public class EditableMask implements Parcelable {

    public static final String EXTRA = "editable_masks";

    public final Mask mask;
    public final CropNRotateModel model;

    public EditableMask(Mask mask, CropNRotateModel model) {
        this.mask = mask;
        this.model = model;
    }

    /** The masks a result's extras carry (as edited), for the next processing step over it; null without any. */
    public static ArrayList<Mask> getNextStepAltMasks(ProcessingResultEvent event) {
        ArrayList<EditableMask> edited = event.extras == null ? null : event.extras.getParcelableArrayList(EXTRA);
        if (edited == null) {
            return null;
        }
        ArrayList<Mask> masks = new ArrayList<>();
        for (EditableMask m : edited) {
            masks.add(m.mask);
        }
        return masks;
    }

    /** The mask as JSON, so that a list of masks prints as a JSON array. */
    @Override
    public String toString() {
        return Helper.getGson().toJson(mask);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mask, flags);
        dest.writeParcelable(model, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EditableMask> CREATOR = new Creator<EditableMask>() {
        @Override
        public EditableMask createFromParcel(Parcel in) {
            return new EditableMask(in.readParcelable(Mask.class.getClassLoader()),
                    in.readParcelable(CropNRotateModel.class.getClassLoader()));
        }

        @Override
        public EditableMask[] newArray(int size) {
            return new EditableMask[size];
        }
    };
}
