package com.norvenia.photolab.models;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.fragments.CompositionFragment;
import com.norvenia.photolab.fragments.ContentListFragment;
import com.norvenia.photolab.fragments.FeedFragment;
import com.norvenia.photolab.fragments.HackathonTabFragment;
import com.norvenia.photolab.fragments.ProfilePagesFragment;
import com.norvenia.photolab.fragments.WebTabFragment;
import com.norvenia.photolab.models.config.LocalizedString;

/**
 * A tab (screen) of the main screen, as the config's catalog gives it. type tells the kind of
 * screen (e.g. 6 effect search, 7 web page, 8 community pages, 9 feed with tags, 10 team page, 11 profile); longId is its stable page id.
 */
public class Tab implements Parcelable {

    public final int id;
    public final long longId;
    public final String legacyId;
    public final int type;
    /** The title's JSON (a LocalizedString), as the catalog stores it. */
    public final String titleJson;

    public static final int TYPE_WEB = 7;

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

    /**
     * The page that shows this tab, by its type: 7 the web page of its options' url, 8 the
     * community's best / recent / trending pages, 9 the tab's
     * feed, 10 the team page, 11 the user's own posts and effects, else the effect grid of its categories (5: of
     * the history).
     */
    public Fragment getTabFragment(Context context) {
        switch (type) {
            case TYPE_WEB: {
                WebTabFragment web = new WebTabFragment();
                Bundle args = new Bundle();
                args.putParcelable("tab", this);
                web.setArguments(args);
                return web;
            }
            case 8: {
                CompositionFragment composition = new CompositionFragment();
                Bundle args = new Bundle();
                args.putInt("content_id", id);
                args.putString("legacy_id", legacyId);
                composition.setArguments(args);
                return composition;
            }
            case 9: {
                FeedFragment feed = FeedFragment.newInstance(FeedFragment.FeedType.TAB, null);
                feed.getArguments().putInt(Intent.EXTRA_UID, id);
                feed.getArguments().putString("legacy_id", legacyId);
                return feed;
            }
            case 10: {
                HackathonTabFragment team = new HackathonTabFragment();
                Bundle args = new Bundle();
                args.putInt("content_id", id);
                team.setArguments(args);
                return team;
            }
            case 11: {
                ProfilePagesFragment profile = new ProfilePagesFragment();
                Bundle args = new Bundle();
                FeedFragment.FeedType.ME.saveState(args);
                profile.setArguments(args);
                return profile;
            }
            default: {
                Bundle args = new Bundle();
                args.putInt("content_type", type == DbHelper.TAB_TYPE_HISTORY ? 2500000 : 2200000);
                args.putInt("content_id", id);
                args.putString("legacy_id", legacyId);
                ContentListFragment fragment = new ContentListFragment();
                fragment.setArguments(args);
                return fragment;
            }
        }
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
