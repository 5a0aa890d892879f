/*
 * Fetches up to 20 tags for a search id and keeps them in a process-wide static cache keyed by
 * that id, so later loaders for the same id skip the request. A successful fetch and every failure
 * each send an analytics event tagged with the id. Failures are then rethrown to the loader.
 */
package com.norvenia.photolab.loaders;

import android.content.Context;

import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.photolab.client.ImageSearchAPI;
import com.norvenia.photolab.exceptions.ErrorServerResponse;
import com.norvenia.photolab.exceptions.IllegalServerAnswer;
import com.norvenia.photolab.exceptions.UnauthorizedResponse;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Response;

public class ImageTagLoader extends RetrofitLoader {

    /**
     * Shared by all instances. This class only adds entries, and an empty cached list is treated
     * as a miss and fetched again.
     */
    public static final HashMap<String, ArrayList<ImageSearchAPI.Tag>> tagCache = new HashMap<>();
    public String searchId;

    public ImageTagLoader(Context context, ImageSearchAPI imageSearchAPI, String search_id) {
        super(context, imageSearchAPI, null);

        searchId = search_id;
    }

    @Override
    public Object loadFromApi(Object api) throws IOException {
        ImageSearchAPI imageSearchAPI = (ImageSearchAPI) api;

        String key = searchId;

        ArrayList<ImageSearchAPI.Tag> feed = tagCache.get(key);
        if (UtilsCommon.isEmpty(feed)) {
            Response<ArrayList<ImageSearchAPI.Tag>> response = null;
            try {
                response = imageSearchAPI.tags(key).execute();
                if (!response.isSuccessful()) {
                    if (response.raw().code() == 401) {
                        throw new UnauthorizedResponse(response);
                    } else {
                        throw new ErrorServerResponse(response);
                    }
                }
                feed = response.body();
                if (feed == null) {
                    throw new IllegalServerAnswer();
                }

                int maxTagSize = 20;
                int sz = feed.size();
                if (sz > maxTagSize) {
                    // Clearing the sublist trims the fetched list in place, so 35 tags become the
                    // first 20.
                    feed.subList(maxTagSize, sz).clear();
                }

                VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(getContext());
                EventParams.Builder builder = EventParams.newBuilder();
                builder.putString("iws", key);
                manager.sendEvent("photo_chooser_tags_received", builder.build(), false);

                // Only a successful, trimmed list is cached.
                tagCache.put(key, feed);
            } catch (Throwable t) {
                // response is null when execute itself threw, so the code is logged as -1 with the
                // exception text. For a non-success status, the HTTP code and message are logged.
                int errorCode = response != null ? response.raw().code() : -1;
                String errorMessage = response != null ? response.raw().message() : t.toString();
                VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(getContext());
                EventParams.Builder builder = EventParams.newBuilder();
                builder.build().params.put("error_code", Integer.toString(errorCode));
                builder.putString("error_message", errorMessage);
                builder.putString("iws", searchId);
                manager.sendEvent("photo_chooser_tags_received_fail", builder.build(), false);
                // Rethrowing lets the loader report the failure after it has been logged.
                throw t;
            }
        }

        return feed;
    }
}
