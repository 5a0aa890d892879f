package com.norvenia.photolab.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.photolab.models.config.LocalizedString;

/**
 * A tab (screen) of the main screen, as the config's catalog gives it. type tells the kind of
 * screen (e.g. 6 effect search, 9 feed with tags, 11 profile); longId is its stable page id.
 */
public class Tab implements Parcelable {

    public final int id;
    public final long longId;
    public final String legacyId;
    public final int type;
    /** The title's JSON (a LocalizedString), as the catalog stores it. */
    public final String titleJson;

    public Tab(int id, String legacyId, int type, String titleJson) {
        this.id = id;
        this.longId = id;
        this.legacyId = legacyId;
        this.type = type;
        this.titleJson = titleJson;
    }

    public String getTitle(Context context) {
        return LocalizedString.getLocalized(context, LocalizedString.fromJson(titleJson));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(legacyId);
        dest.writeInt(type);
        dest.writeString(titleJson);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Tab> CREATOR = new Creator<Tab>() {
        @Override
        public Tab createFromParcel(Parcel in) {
            return new Tab(in.readInt(), in.readString(), in.readInt(), in.readString());
        }

        @Override
        public Tab[] newArray(int size) {
            return new Tab[size];
        }
    };
}
