package com.norvenia.photolab.models;

/** An effect found by the effect search, with the title of the category it was found in. */
public class SearchResultModel extends TypedContent {

    public static final String TYPE = "search_result";

    public final TemplateModel templateModel;
    public final String groupName;

    public SearchResultModel(TemplateModel templateModel, String groupName) {
        super(templateModel.id, TYPE);
        this.templateModel = templateModel;
        this.groupName = groupName;
    }
}
