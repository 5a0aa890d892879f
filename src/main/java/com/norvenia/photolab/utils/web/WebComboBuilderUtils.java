/*
 * Holds the log tag shared with SendErrorRunnable and a Parcelable record of url, title, subtitle,
 * footer and an enabled flag. Data is rebuilt from a Parcel by reading the fields in exactly the
 * order writeToParcel writes them.
 */
package com.norvenia.photolab.utils.web;

import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.stickers.utils.UtilsCommon;

public class WebComboBuilderUtils {
    public static final String TAG = UtilsCommon.getTag(WebComboBuilderUtils.class.getSimpleName());

    public static class Data implements Parcelable {

        public final String url;
        public final String title;
        public final String subtitle;
        public final String footer;
        public final boolean enabled;

        /**
         * The read order must mirror writeToParcel: url, title, subtitle, footer, then enabled;
         * any reordering shifts every later field.
         */
        public Data(Parcel source) {
            String url = source.readString();
            String title = source.readString();
            String subtitle = source.readString();
            String footer = source.readString();
            boolean enabled = UtilsCommon.readBoolean(source);
            this.url = url;
            this.title = title;
            this.subtitle = subtitle;
            this.footer = footer;
            this.enabled = enabled;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.url);
            dest.writeString(this.title);
            dest.writeString(this.subtitle);
            dest.writeString(this.footer);
            // Both branches must stay readable by UtilsCommon.readBoolean, which the constructor
            // uses on every version.
            if (UtilsCommon.isAtLeastQ()) {
                dest.writeBoolean(enabled);
            } else {
                dest.writeInt(enabled ? 1 : 0);
            }
        }

        /**
         * The class loader is not needed because Data holds only strings and a boolean.
         */
        public static final Parcelable.ClassLoaderCreator<WebComboBuilderUtils.Data> CREATOR = new Parcelable.ClassLoaderCreator<WebComboBuilderUtils.Data>() {
            @Override
            public WebComboBuilderUtils.Data createFromParcel(Parcel source) {
                return new WebComboBuilderUtils.Data(source);
            }

            @Override
            public WebComboBuilderUtils.Data[] newArray(int size) {
                return new WebComboBuilderUtils.Data[size];
            }

            @Override
            public WebComboBuilderUtils.Data createFromParcel(Parcel source, ClassLoader loader) {
                return new WebComboBuilderUtils.Data(source);
            }
        };
    }
}
