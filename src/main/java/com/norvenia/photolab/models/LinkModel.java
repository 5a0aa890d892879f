/*
 * A "link" content item that opens its url in another app through an ACTION_VIEW intent.
 */
package com.norvenia.photolab.models;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.norvenia.photolab.activities.BaseActivity;

/** A content list item that opens a link when clicked. */
public class LinkModel extends TypedContent {

    public static final String TYPE = "link";

    public final String url;

    public LinkModel(long id, String url) {
        super(id, TYPE);
        this.url = url;
    }

    public void onClick(BaseActivity activity, Fragment fragment) {
        // The UI action is marked before the intent starts; when no app handles the url,
        // startActivity throws ActivityNotFoundException.
        activity.markUiAction();
        fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
