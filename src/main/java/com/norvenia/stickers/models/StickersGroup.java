package com.norvenia.stickers.models;

import android.content.Context;
import android.net.Uri;

import com.norvenia.stickers.utils.Utils;

import java.util.ArrayList;

/**
 * A sticker group of the catalog. A paid group is sold as a pack app in the market (its apk id
 * suffix); a paid-up one is also downloadable in the app by pro users. loaded: every sticker file
 * is on the device.
 */
public class StickersGroup {
    public final String groupName;
    public final ArrayList<Uri> uris;
    public final boolean paid;
    public final boolean paidUp;
    public final String apkIdSuffix;
    public final boolean loaded;

    public StickersGroup(String groupName, ArrayList<Uri> uris, boolean paid, boolean paidUp, String apkIdSuffix, boolean loaded) {
        this.groupName = groupName;
        this.uris = uris;
        this.paid = paid;
        this.paidUp = paidUp;
        this.apkIdSuffix = apkIdSuffix;
        this.loaded = loaded;
    }

    public boolean isPaidUp() {
        return paidUp;
    }

    public String getApkIdSuffix() {
        return apkIdSuffix;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Paid and not yet paid for: the user is not pro. */
    public boolean isPaid(Context context) {
        return paid && !Utils.isPro(context);
    }
}
