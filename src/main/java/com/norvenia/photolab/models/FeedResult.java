package com.norvenia.photolab.models;

import java.util.List;

/** One loaded page of a feed and the offset id of the next page (null: no more). */
public class FeedResult {

    public final List<TypedContent> list;
    public final Long nextOffsetId;

    public FeedResult(List<TypedContent> list, Long nextOffsetId) {
        this.list = list;
        this.nextOffsetId = nextOffsetId;
    }

    public List<TypedContent> getList() {
        return list;
    }
}
