/*
 * Wraps the ResolveInfo of one share target so it can be shown and passed along. The icon goes
 * through Glide and the label is set on a TextView. The item can also travel in a Parcel or intent
 * under EXTRA. Only the ResolveInfo is parcelled, and the creator rebuilds the item from it.
 */
package com.norvenia.photolab.models;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;

/** An app to share to: the activity that takes the share intent. */
public class AppShareItem implements Parcelable {

    public static final String EXTRA = "app_share_item";

    public final ResolveInfo info;

    public AppShareItem(ResolveInfo info) {
        this.info = info;
    }

    public static String getPackageNameOrNull(ResolveInfo info) {
        // A null info, or a ResolveInfo without an activity, gives null rather than throwing.
        return info == null || info.activityInfo == null ? null : info.activityInfo.packageName;
    }

    public void loadIcon(PackageManager packageManager, ImageView view, RequestManager requestManager) {
        // The Drawable from the PackageManager is handed to Glide, which sets it on the view.
        requestManager.load(info.loadIcon(packageManager)).into(view);
    }

    public void loadLabel(PackageManager packageManager, TextView view) {
        view.setText(info.loadLabel(packageManager));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(info, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AppShareItem> CREATOR = new Creator<AppShareItem>() {
        @Override
        public AppShareItem createFromParcel(Parcel in) {
            return new AppShareItem(in.readParcelable(ResolveInfo.class.getClassLoader()));
        }

        @Override
        public AppShareItem[] newArray(int size) {
            return new AppShareItem[size];
        }
    };
}
