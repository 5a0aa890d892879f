/*
 * Pairs a composition step's id and version with the TemplateModel it applies, built either from
 * an API step or from a Parcel. The template is parcelled inside the step, so a list of steps
 * carries its templates with it.
 */
package com.norvenia.photolab.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.photolab.client.CompositionAPI;

/** One template step of a composition: the step's id and version and the template it names. */
public class CompositionStep implements Parcelable {

    public final long id;
    public final int version;
    public final TemplateModel templateModel;

    public CompositionStep(CompositionAPI.Step step, TemplateModel templateModel) {
        this(step.id, step.version, templateModel);
    }

    public CompositionStep(long id, int version, TemplateModel templateModel) {
        this.id = id;
        this.version = version;
        this.templateModel = templateModel;
    }

    protected CompositionStep(Parcel in) {
        // Reads id, version and then the nested template, the order writeToParcel writes them. The
        // TemplateModel class loader is needed to find the template's creator.
        this(in.readLong(), in.readInt(), in.readParcelable(TemplateModel.class.getClassLoader()));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(version);
        dest.writeParcelable(templateModel, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CompositionStep> CREATOR = new Creator<CompositionStep>() {
        @Override
        public CompositionStep createFromParcel(Parcel in) {
            return new CompositionStep(in);
        }

        @Override
        public CompositionStep[] newArray(int size) {
            return new CompositionStep[size];
        }
    };
}
