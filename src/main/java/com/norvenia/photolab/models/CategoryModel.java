/*
 * Carries one effect category as a TypedContent of type "group", built either from a groups-table
 * row or from a Parcel. The title is kept as localized JSON in both the DB and the parcel, and
 * LocalizedString.fromJson turns it back into a title.
 */
package com.norvenia.photolab.models;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.photolab.models.config.Localized;
import com.norvenia.photolab.models.config.LocalizedString;

/** A category (DB table groups) of effects. */
public class CategoryModel extends TypedContent implements Parcelable {

    public static final String EXTRA = "category_model";
    public static final String TYPE = "group";

    public final String legacyId;
    public final LocalizedString title;
    public final String preview;
    public final float previewAspect;

    public CategoryModel(long id, String legacyId, LocalizedString title, String preview, float previewAspect) {
        super(id, TYPE);
        this.legacyId = legacyId;
        this.title = title;
        this.preview = preview;
        this.previewAspect = previewAspect;
    }

    /** A row of the groups table. */
    public CategoryModel(Cursor c) {
        // Columns are looked up by name. A cursor missing any of _id, legacy_id, title,
        // preview_url or preview_aspect throws IllegalArgumentException.
        this(c.getLong(c.getColumnIndexOrThrow("_id")), c.getString(c.getColumnIndexOrThrow("legacy_id")),
                LocalizedString.fromJson(c.getString(c.getColumnIndexOrThrow("title"))),
                c.getString(c.getColumnIndexOrThrow("preview_url")),
                c.getFloat(c.getColumnIndexOrThrow("preview_aspect")));
    }

    public float getPreviewAspect() {
        return previewAspect;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(legacyId);
        // A null title is written as a null string, which the creator then passes to
        // LocalizedString.fromJson.
        dest.writeString(title != null ? Localized.getJson(title) : null);
        dest.writeString(preview);
        dest.writeFloat(previewAspect);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CategoryModel> CREATOR = new Creator<CategoryModel>() {
        @Override
        public CategoryModel createFromParcel(Parcel in) {
            // Reads fields in the order writeToParcel writes them: id, legacyId, title JSON,
            // preview, previewAspect. A change to one side needs the same change on the other.
            return new CategoryModel(in.readLong(), in.readString(), LocalizedString.fromJson(in.readString()),
                    in.readString(), in.readFloat());
        }

        @Override
        public CategoryModel[] newArray(int size) {
            return new CategoryModel[size];
        }
    };
}
