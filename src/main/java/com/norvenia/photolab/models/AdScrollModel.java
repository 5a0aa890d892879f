package com.norvenia.photolab.models;

/** A content list item holding a horizontal scroll of native ads from one source (a full-span row). */
public class AdScrollModel extends TypedContent {

    public static final String TYPE = "ad_scroll";

    public final AdSource source;

    public AdScrollModel(long id, AdSource source) {
        super(id, TYPE);
        this.source = source;
    }
}
