/*
 * Adapts a feed doc from the social API into a TemplateModel. The constructor maps the doc's
 * preview, result and aspect fields into template fields, and copies its counters and flags into
 * mutable fields that screens update. The doc is also the parcel form: writeToParcel stores it as
 * config-Gson JSON with the steps written separately, and the creator rebuilds the model through
 * the normal constructor. setDescription updates both the field and the doc so the two stay in
 * step.
 */
package com.norvenia.photolab.models;

import android.content.Context;
import android.os.Parcel;

import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.models.gson.Helper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A posted result of the community feed (a social API doc) offered as an effect: applying it runs
 * its template steps. source and tag tell analytics where it was picked, noAdPosition its place in
 * the list without ads.
 */
public class CompositionModel extends TemplateModel {

    /**
     * Matches '#' followed by word characters; group 1 holds the tag without the '#'.
     */
    private static final Pattern TAG_PATTERN = Pattern.compile("#(\\w+)");

    public final CompositionAPI.Doc doc;
    public final String source;
    public final String tag;
    public final int noAdPosition;
    public final ArrayList<CompositionStep> templateModels;
    public String description;
    public int likes;
    public int amountChildren;
    public int amountComments;
    public boolean meLiked;
    public boolean meBookmarked;
    public boolean meOwner;

    public CompositionModel(Context context, CompositionAPI.Doc doc, String source) {
        // Creates a model with no tag and a noAdPosition of -1.
        this(context, doc, source, null, -1);
    }

    public CompositionModel(Context context, CompositionAPI.Doc doc, String source, String tag, int noAdPosition) {
        // Without a content preview, the preview falls back to the result url and the original
        // aspect defaults to 1.
        super(doc.id, String.valueOf(doc.id), minVersion(doc.templateModels), doc.description,
                doc.contentPreview != null ? doc.contentPreview.url : doc.resultUrl, doc.resultUrl,
                doc.contentPreview != null ? doc.contentPreview.url : null, null, doc.resultAspect,
                doc.contentPreview != null ? doc.contentPreview.originalAspect : 1f, null, 0);
        this.doc = doc;
        this.source = source;
        this.tag = tag;
        this.noAdPosition = noAdPosition;
        // The list is copied, so later changes to the doc's list leave this one as it is; a null
        // list becomes an empty list.
        this.templateModels = doc.templateModels != null ? new ArrayList<>(doc.templateModels) : new ArrayList<>();
        this.description = doc.description;
        this.likes = doc.likes;
        this.amountChildren = doc.amountChildren;
        this.amountComments = doc.amountComments;
        this.meLiked = doc.meLiked;
        this.meBookmarked = doc.meBookmarked;
        this.meOwner = doc.meOwner;
    }

    private static int minVersion(List<CompositionStep> steps) {
        int version = Integer.MAX_VALUE;
        if (steps != null) for (CompositionStep s : steps) version = Math.min(version, s.version);
        // The lowest step version is used, and no steps gives 0. For steps of versions 3 and 2,
        // the template version is 2.
        return version == Integer.MAX_VALUE ? 0 : version;
    }

    /** Compositions are reported by their doc id. */
    @Override
    public String getAnalyticId() {
        return String.valueOf(id);
    }

    public void setDescription(String description) {
        this.description = description;
        // The doc is updated too, because the parcel form is built from the doc.
        doc.description = description;
    }

    /** The #tags of the description, in order, without the '#'. */
    public List<String> getDescriptionTags() {
        List<String> tags = new ArrayList<>();
        if (description == null) return tags;
        Matcher m = TAG_PATTERN.matcher(description);
        while (m.find()) tags.add(m.group(1));
        return tags;
    }

    public boolean isUserValid() {
        return doc.user != null && doc.user.isValid();
    }

    /** The author's uid, 0 when unknown. */
    public int getUserUid() {
        return doc.user != null && doc.user.uid != null ? doc.user.uid : 0;
    }

    public String getUserProfilePicture() {
        return doc.user != null ? doc.user.profilePicture : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int f) {
        dest.writeString(Helper.getConfigGson().toJson(doc));
        dest.writeTypedList(templateModels);
        dest.writeString(source);
        dest.writeString(tag);
        dest.writeInt(noAdPosition);
    }

    public static final Creator<CompositionModel> CREATOR = new Creator<CompositionModel>() {
        @Override
        public CompositionModel createFromParcel(Parcel in) {
            CompositionAPI.Doc doc = Helper.getConfigGson().fromJson(in.readString(), CompositionAPI.Doc.class);
            // Steps are set from their own typed list, which follows the doc JSON in the parcel.
            doc.templateModels = in.createTypedArrayList(CompositionStep.CREATOR);
            // The remaining reads follow writeToParcel's order: source, tag, noAdPosition.
            return new CompositionModel(null, doc, in.readString(), in.readString(), in.readInt());
        }

        @Override
        public CompositionModel[] newArray(int size) {
            return new CompositionModel[size];
        }
    };
}
