/*
 * Lets a template carry a neuro-portrait combo id through a Parcel: the id is written after the
 * template's own fields and read back in the same order.
 */
package com.norvenia.photolab.models.neuroport;

import android.os.Parcel;

import com.norvenia.photolab.models.TemplateModel;

/** A neuro-portrait style as a template: the template it processes with and the style's combo id. */
public class NeuroPortraitStyleModel extends TemplateModel {

    public final int mComboId;

    /**
     * Copies each field of t, so a plain template becomes a style without losing any of its data.
     */
    public NeuroPortraitStyleModel(TemplateModel t, int comboId) {
        super(t.id, t.legacyId, t.version, t.title, t.previewUrl, t.resultUrl, t.originalUrl,
                t.resultPreviewVideoUrl, t.resultAspect, t.originalAspect, t.aspects, t.flags);
        mComboId = comboId;
    }

    protected NeuroPortraitStyleModel(Parcel in) {
        super(in);
        // Read after super(in) has consumed the template's fields, so writeToParcel must keep the
        // same order.
        mComboId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int f) {
        super.writeToParcel(dest, f);
        dest.writeInt(mComboId);
    }

    /**
     * Recreates this subclass, so the combo id survives unparcelling.
     */
    public static final Creator<NeuroPortraitStyleModel> CREATOR = new Creator<NeuroPortraitStyleModel>() {
        @Override
        public NeuroPortraitStyleModel createFromParcel(Parcel in) {
            return new NeuroPortraitStyleModel(in);
        }

        @Override
        public NeuroPortraitStyleModel[] newArray(int size) {
            return new NeuroPortraitStyleModel[size];
        }
    };
}
