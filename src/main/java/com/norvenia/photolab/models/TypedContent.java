package com.norvenia.photolab.models;

/** One item of a content list (an effect, a category, a doc, an ad cell, ...): an id and a type. */
public class TypedContent {

    public final long id;
    public final String type;

    public TypedContent(long id, String type) {
        this.id = id;
        this.type = type;
    }
}
