/*
 * Runs an image search through ImageSearchAPI and pages through the results by offset. A caller
 * sets useOffset before reloading to fetch the page after the last result, and the new page is
 * appended to the earlier items. reachedEnd lets later paging loads return the held items without
 * a request. An empty query yields an empty result and makes no request.
 */
package com.norvenia.photolab.loaders;

import android.content.Context;
import android.text.TextUtils;

import com.norvenia.photolab.client.ImageSearchAPI;
import com.norvenia.photolab.exceptions.ErrorServerResponse;
import com.norvenia.photolab.exceptions.IllegalServerAnswer;
import com.norvenia.photolab.exceptions.UnauthorizedResponse;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.IOException;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;

public class ImageSearchLoader extends RetrofitLoader {

    public static final Long pageSize = 40L;
    public String queryId;
    public String queryText;
    /**
     * Cleared on every load with a non-empty query, so each page request needs it set again.
     */
    public boolean useOffset;
    public boolean reachedEnd;
    public Long pageLimit;

    public ImageSearchLoader(
            Context context,
            ImageSearchAPI imageSearchAPI,
            String query_id,
            String query_text,
            int columns) {
        super(context, imageSearchAPI, null);
        queryId = query_id;
        queryText = query_text;
        // The page size is rounded down to a multiple of the column count so rows fill. For
        // example, 40 with 3 columns gives 39, and zero or negative columns send no limit.
        pageLimit = columns <= 0 ? null : pageSize - pageSize % columns;
    }

    @Override
    public Object loadFromApi(Object api) throws IOException {
        ImageSearchAPI imageSearchAPI = (ImageSearchAPI) api;
        ImageSearchAPI.SearchResult result;

        if (TextUtils.isEmpty(queryText)) {
            result = new ImageSearchAPI.SearchResult();
        } else {

            ImageSearchAPI.SearchResult prev = (ImageSearchAPI.SearchResult) getLastResult();
            long offset = useOffset && prev != null ? prev.nextOffset : 0;
            useOffset = false;

            ArrayList prevData = null;
            if (prev != null && !UtilsCommon.isEmpty(prev.value) && offset > 0) {
                prevData = new ArrayList<>(prev.value);
                if (reachedEnd) {
                    result = new ImageSearchAPI.SearchResult();
                    result.value = prevData;
                    return result;
                }
            }
            reachedEnd = false;

            // A zero offset is sent as null, which leaves the parameter out of the first-page
            // request.
            Long postOffset = (Long) (offset != 0 ? offset : null);

            Call<ImageSearchAPI.SearchResult> feedCall =
                    imageSearchAPI.search(queryId, queryText, pageLimit, null, postOffset);

            Response<ImageSearchAPI.SearchResult> response = feedCall.execute();
            if (!response.isSuccessful()) {
                if (response.raw().code() == 401) {
                    throw new UnauthorizedResponse(response);
                } else {
                    throw new ErrorServerResponse(response);
                }
            }

            result = response.body();
            if (result == null) {
                throw new IllegalServerAnswer();
            }

            // The end is reached on an empty page or when nextOffset did not move past the offset
            // used, for example offset 40 returning nextOffset 40.
            reachedEnd = UtilsCommon.isEmpty(result.value) || offset >= result.nextOffset;

            if (!UtilsCommon.isEmpty(prevData)) {
                if (UtilsCommon.isEmpty(result.value)) {
                    result.value = prevData;
                } else {
                    result.value.addAll(0, prevData);
                }
            }
        }
        return result;
    }
}
