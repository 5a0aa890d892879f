/*
 * Lets the launch-banner reason travel in a Parcel by writing the constant's name and resolving it
 * back with valueOf.
 */
package com.norvenia.photolab.models.config;

import android.os.Parcel;
import android.os.Parcelable;

/** Why a banner is shown on launch; NO: it is not. */
public enum ShowOnLaunchReason implements Parcelable {
    NO, FIRST_LAUNCH, EVERY_LAUNCH;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ShowOnLaunchReason> CREATOR = new Creator<ShowOnLaunchReason>() {
        @Override
        public ShowOnLaunchReason createFromParcel(Parcel in) {
            // valueOf throws on an unknown name, so renaming a constant breaks reading parcels
            // written with the former name.
            return valueOf(in.readString());
        }

        @Override
        public ShowOnLaunchReason[] newArray(int size) {
            return new ShowOnLaunchReason[size];
        }
    };
}
