/*
 * Lists the kinds of deep link target and maps path keys from a link to them. Each constant is
 * parceled as its ordinal, so the order of the constants is part of the parcel format.
 */
package com.norvenia.photolab.activities.deeplink;

import android.os.Parcel;
import android.os.Parcelable;

public enum DeepLinkType implements Parcelable {
    Category,
    Template,
    Tab,
    Combo,
    User,
    Related,
    Comment,
    WebComboBuilder,
    NeuroPortraits;
    
    /**
     * Both create methods read the ordinal written by writeToParcel, so reordering or inserting
     * constants changes what already-parceled values decode to; an out-of-range int throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final Parcelable.ClassLoaderCreator<DeepLinkType> CREATOR = new Parcelable.ClassLoaderCreator<DeepLinkType>() {
        @Override
        public DeepLinkType createFromParcel(Parcel parcel) {
            return DeepLinkType.values()[parcel.readInt()];
        }

        @Override
        public DeepLinkType[] newArray(int i) {
            return new DeepLinkType[i];
        }

        @Override
        public DeepLinkType createFromParcel(Parcel parcel, ClassLoader classLoader) {
            return DeepLinkType.values()[parcel.readInt()];
        }
    };
    public static final String EXTRA = "link_type";

    /**
     * Some keys share a constant: "c" and "related" both give Related, and "d" and "combo" both
     * give Combo. Unknown keys return null and WebComboBuilder has no key, so callers get null for
     * it; a null str throws NullPointerException from the string switch.
     */
    public static DeepLinkType get(String str) {
        switch (str) {
            case "neuro_portraits":
                return NeuroPortraits;
            case "c":
            case "related":
                return Related;
            case "d":
            case "combo":
                return Combo;
            case "u":
            case "user":
                return User;
            case "fx":
                return Template;
            case "tab":
                return Tab;
            case "group":
                return Category;
            case "comment":
                return Comment;
            default:
                return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(ordinal());
    }
}
