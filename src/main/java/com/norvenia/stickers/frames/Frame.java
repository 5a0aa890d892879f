/*
 * Carries a frame's colour and border width between components through a Parcel.
 */
package com.norvenia.stickers.frames;

import android.os.Parcel;
import android.os.Parcelable;

/** A frame around an image sticker: its colour and its border width in dp. */
public class Frame implements Parcelable {
    public final int color;
    public final int widthDp;

    public Frame(int color, int widthDp) {
        this.color = color;
        this.widthDp = widthDp;
    }

    protected Frame(Parcel in) {
        // Reads the fields in the order writeToParcel writes them (colour, then width); both must
        // change together.
        this(in.readInt(), in.readInt());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(color);
        dest.writeInt(widthDp);
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds only two ints.
        return 0;
    }

    public static final Creator<Frame> CREATOR = new Creator<Frame>() {
        @Override
        public Frame createFromParcel(Parcel in) {
            return new Frame(in);
        }

        @Override
        public Frame[] newArray(int size) {
            return new Frame[size];
        }
    };
}
