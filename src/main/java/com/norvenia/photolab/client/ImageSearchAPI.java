package com.norvenia.photolab.client;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/** The image search of the photo chooser: pages of images for a query, and tags for a search. */
public interface ImageSearchAPI {

    @GET("images/search")
    Call<SearchResult> search(@Query("search_id") String searchId, @Query("q") String query,
                              @Query("count") Long count, @Query("mkt") String market,
                              @Query("offset") Long offset);

    @GET("images/tags")
    Call<ArrayList<Tag>> tags(@Query("search_id") String searchId);

    class Image {
        public String contentUrl;
        public String thumbnailUrl;
    }

    class SearchResult {
        public ArrayList<Image> value;
        /** The offset of the next page. */
        public long nextOffset;
    }

    class Tag {
        public String text;
    }
}
