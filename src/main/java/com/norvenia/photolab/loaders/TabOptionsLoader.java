/*
 * Reads a tab's options JSON from the DB by screenId and parses it with the config Gson. It passes
 * the result to the subclass's resolveTeamUrl, and whatever that returns is the loader's result.
 */
package com.norvenia.photolab.loaders;

import android.content.Context;

import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.models.config.Content;
import com.norvenia.photolab.models.gson.Helper;
import com.norvenia.stickers.loaders.BasicCoroutineLoader;

/** Loads a tab's options from the catalog and resolves what the tab shows from them. */
public abstract class TabOptionsLoader extends BasicCoroutineLoader<Object> {
    public final int screenId;

    public TabOptionsLoader(Context context, int screenId) {
        super(context);
        this.screenId = screenId;
    }

    public abstract Object resolveTeamUrl(Content.Screen.Options options);

    @Override
    public Object loadInBackground() {
        String json = DbHelper.getInstance(getContext()).getTabOptions(screenId);
        // A tab with no stored options reaches resolveTeamUrl as null, so subclasses must accept
        // null.
        return resolveTeamUrl(json == null ? null : Helper.getConfigGson().fromJson(json, Content.Screen.Options.class));
    }

    @Override
    protected void onStartLoading() {
        // Each start reloads from the DB; this method delivers no earlier result first.
        forceLoad();
    }
}
