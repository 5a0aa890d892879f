package com.norvenia.photolab.models;

import android.content.Context;

import com.norvenia.photolab.models.gson.Helper;

/** A composition as the JSON of its doc, the form the history stores it in. */
public final class CompositionModelToDoc {

    private CompositionModelToDoc() {
    }

    public static String toJsonDoc(Context context, CompositionModel model) {
        return Helper.getConfigGson().toJson(model.doc);
    }
}
