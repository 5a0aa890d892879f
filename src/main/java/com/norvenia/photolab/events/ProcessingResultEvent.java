package com.norvenia.photolab.events;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.photolab.utils.Utils;

/** A processing session's result. */
public class ProcessingResultEvent extends BaseEvent {

    public static final String EXTRA = "processing_result";

    protected ProcessingResultEvent(double sessionId) {
        super(sessionId);
    }

    /** What a result is: an image, a GIF, a video, or a link shared as it is. */
    public enum Kind implements Parcelable {
        IMAGE, GIF, VIDEO, URL;

        public static final String EXTRA = "result_kind";

        /** GIF or VIDEO by the file extension of the uri; IMAGE otherwise. */
        public static Kind getKindByFileExtension(String uri) {
            String ext = Utils.getExtension(uri == null ? null : Uri.parse(uri));
            return Utils.isGif(ext) ? GIF : Utils.isVideo(ext) ? VIDEO : IMAGE;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Kind> CREATOR = new Creator<Kind>() {
            @Override
            public Kind createFromParcel(Parcel in) {
                return values()[in.readInt()];
            }

            @Override
            public Kind[] newArray(int size) {
                return new Kind[size];
            }
        };
    }
}
