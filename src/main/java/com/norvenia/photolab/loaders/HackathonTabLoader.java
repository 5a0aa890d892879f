/*
 * Picks which team's URL a tab should use: the team saved in shared preferences, or the options'
 * default team when the saved one is not among the URLs.
 */
package com.norvenia.photolab.loaders;

import android.content.Context;

import androidx.core.util.Pair;

import com.norvenia.photolab.fragments.HackathonTabFragment;
import com.norvenia.photolab.models.config.Content;
import com.norvenia.stickers.utils.UtilsCommon;

public class HackathonTabLoader extends TabOptionsLoader {

    public static final String logTag = UtilsCommon.getTag(HackathonTabLoader.class.getSimpleName());

    public HackathonTabLoader(Context context, int screenId) {
        super(context, screenId);
    }

    @Override
    public Object resolveTeamUrl(Content.Screen.Options options) {
        if (options == null || options.urls == null) return null;

        String team = getContext().getSharedPreferences(HackathonTabFragment.PREFS_NAME, Context.MODE_PRIVATE)
                .getString("team", null);
        // A missing saved team (null) also falls back to options.team, whose URL may itself be
        // null.
        if (!options.urls.containsKey(team)) {
            team = options.team;
        }

        String url = options.urls.get(team);
        return new Pair<>(url, team);
    }

}
