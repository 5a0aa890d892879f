package com.norvenia.photolab.models;

import android.os.Parcel;

/** A template that stands in for no real effect of the catalog (a screen's placeholder template). */
public class StubModel extends TemplateModel {

    public StubModel(long id, String legacyId, String title) {
        super(id, legacyId, 0, title, null, null, null, null, 1f, 1f, null, 0);
    }

    protected StubModel(Parcel in) {
        super(in);
    }

    public static final Creator<StubModel> CREATOR = new Creator<StubModel>() {
        @Override
        public StubModel createFromParcel(Parcel in) {
            return new StubModel(in);
        }

        @Override
        public StubModel[] newArray(int size) {
            return new StubModel[size];
        }
    };
}
