/*
 * Wraps a community doc as a "doc" content item whose id is the doc's id.
 */
package com.norvenia.photolab.models;

import com.norvenia.photolab.client.CompositionAPI;

import java.util.ArrayList;
import java.util.List;

/** A doc of a community feed as an item of a content list. */
public class DocModel extends TypedContent {

    public static final String TYPE = "doc";

    public final CompositionAPI.Doc doc;

    public DocModel(CompositionAPI.Doc doc) {
        super(doc.id, TYPE);
        this.doc = doc;
    }

    public static ArrayList<TypedContent> docListToModels(List<CompositionAPI.Doc> docs) {
        // A null doc list gives an empty list, never null, and each doc becomes one DocModel in
        // the same order.
        ArrayList<TypedContent> list = new ArrayList<>(docs != null ? docs.size() : 0);
        if (docs != null) for (CompositionAPI.Doc doc : docs) list.add(new DocModel(doc));
        return list;
    }
}
