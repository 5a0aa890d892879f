/*
 * Declares the Retrofit endpoints of the social API and the models Gson fills from their
 * responses. Paged calls take offset_id, and Retrofit leaves a null offsetId out of the query. The
 * @Url overloads let a caller fetch a full feed URL instead of the fixed path while offset_id is
 * still added. Doc is the shared model: setMeLiked and markDeleted change it in place, set copies
 * a fresher copy into it, and it carries a transient list of resolved steps that Gson neither
 * reads nor writes.
 */
package com.norvenia.photolab.client;

import android.text.TextUtils;

import com.norvenia.photolab.models.CompositionStep;
import com.norvenia.photolab.models.TemplateModel;

import java.util.ArrayList;
import java.util.List;

import com.norvenia.photolab.models.config.Effect;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * The social API (RestClient.BASE_URL): feeds of posted results ("docs"), a doc, likes, bookmarks,
 * comments and tags. JSON is snake_case (RestClient.getGson).
 */
public interface CompositionAPI {

    /**
     * Returns the type name with the docs, so the caller learns which feed it got.
     */
    @GET("feed/default")
    Call<DefaultFeed> defaultFeed();

    @GET("feed/teaser")
    Call<List<Doc>> teaserFeed();

    @GET("feed/best")
    Call<List<Doc>> bestFeed(@Query("offset_id") Long offsetId);

    @GET
    Call<List<Doc>> bestFeed(@Url String url, @Query("offset_id") Long offsetId);

    @GET("feed/recent")
    Call<List<Doc>> recentFeed(@Query("offset_id") Long offsetId);

    @GET
    Call<List<Doc>> recentFeed(@Url String url, @Query("offset_id") Long offsetId);

    @GET("feed/trending")
    Call<List<Doc>> trendingFeed(@Query("offset_id") Long offsetId);

    @GET
    Call<List<Doc>> trendingFeed(@Url String url, @Query("offset_id") Long offsetId);

    /**
     * Same result shape as the named feeds, for any feed URL.
     */
    @GET
    Call<List<Doc>> urlFeed(@Url String url, @Query("offset_id") Long offsetId);

    /** mode: the feed mode's name, or none. */
    @GET("me/feed")
    Call<List<Doc>> meFeed(@Query("mode") Object mode, @Query("offset_id") Long offsetId);

    @GET("me/collection")
    Call<List<Doc>> meCollection(@Query("offset_id") Long offsetId);

    /**
     * mode is an Object, so an enum or a string can be passed; Retrofit sends its string form, and
     * null drops the parameter.
     */
    @GET("users/{uid}/feed")
    Call<List<Doc>> userFeed(@Path("uid") int uid, @Query("mode") Object mode, @Query("offset_id") Long offsetId);

    /**
     * The children come with a separate originalAuthor user in ChildResult.
     */
    @GET("docs/{id}/children")
    Call<ChildResult> childrenFeed(@Path("id") int docId, @Query("offset_id") Long offsetId);

    @GET("templates/{id}/feed")
    Call<List<Doc>> templateFeed(@Path("id") long templateId, @Query("offset_id") Long offsetId);

    @GET("search/recent")
    Call<List<Doc>> searchFeedRecent(@Query("offset_id") Long offsetId, @Query("tag") String tag);

    @GET("search/best")
    Call<List<Doc>> searchFeedBest(@Query("offset_id") Long offsetId, @Query("tag") String tag);

    @GET("search")
    Call<List<Doc>> searchFeedUrl(@Query("query") String query, @Query("offset_id") Long offsetId, @Query("tag") String tag);

    @GET("tags/best")
    Call<List<Tag>> searchBest();

    @GET("tags/hints")
    Call<List<Tag>> searchHints(@Query("term") String term);

    @GET("docs/{id}")
    Call<Doc> fetchDoc(@Path("id") long id);

    /**
     * Only the HTTP status matters here; no Doc is changed, and meLiked is set separately through
     * setMeLiked.
     */
    @POST("docs/{id}/like")
    Call<Void> like(@Path("id") long id);

    @POST("docs/{id}/unlike")
    Call<Void> unlike(@Path("id") long id);

    @POST("docs/{id}/bookmark")
    Call<Void> bookmark(@Path("id") long id);

    @POST("docs/{id}/unbookmark")
    Call<Void> unbookmark(@Path("id") long id);

    @GET("docs/{id}/comments")
    Call<CommentFeed> comments(@Path("id") long docId);

    /** The comments after the first n already shown. */
    @GET("docs/{id}/comments")
    Call<CommentFeed> comments(@Path("id") long docId, @Query("offset") int offset);

    /** Exchanges a sign-in provider's token ("instagram", "facebook") for a session. */
    @FormUrlEncoded
    @POST("auth/{provider}")
    Call<Session> signIn(@Path("provider") String provider, @Field("token") String token);

    /**
     * Form-encoded; the server answers with the created comment.
     */
    @FormUrlEncoded
    @POST("docs/{id}/comments")
    Call<Comment> postComment(@Path("id") long docId, @Field("text") String text);

    @GET("me/effects")
    Call<List<Effect>> meEffects(@Query("offset") int offset);

    @GET("users/{uid}/effects")
    Call<List<Effect>> userEffects(@Path("uid") int uid, @Query("offset") int offset);

    @POST("users/{uid}/unfollow")
    Call<Void> unfollow(@Path("uid") int uid);

    /** Posts a result (its uploaded url) made with the template as a new doc. */
    @FormUrlEncoded
    @POST("docs")
    Call<Doc> create(@Field("template_id") long templateId, @Field("result_url") String resultUrl,
                     @Field("description") String description, @Field("parent_id") Long parentId);

    class Session {
        public String accessToken;
        public User user;
    }

    class DefaultFeed {
        /** The feed type's name, e.g. "best". */
        public String type;
        public List<Doc> feed;
    }

    class ChildResult {
        public User originalAuthor;
        public List<Doc> feed;
    }

    class Tag {
        public String term;
    }

    class User {
        public Integer uid;
        public String name;
        public String username;
        public String profilePicture;

        /**
         * A null or non-positive uid counts as invalid; the null check comes first, so a null
         * Integer is never unboxed.
         */
        public boolean isValid() {
            return uid != null && uid > 0;
        }

        public String getShortPrintName() {
            // Falls back to name when username is null or empty, and can itself return null.
            return !TextUtils.isEmpty(username) ? username : name;
        }

        /** "name (username)" when both are known. */
        public String getLongPrintName() {
            // For example, name "Mia" with username "mia_k" gives "Mia (mia_k)", no username gives
            // "Mia", and no name gives the short name.
            if (TextUtils.isEmpty(name)) return getShortPrintName();
            return TextUtils.isEmpty(username) ? name : name + " (" + username + ")";
        }
    }

    class ContentPreview {
        public String url;
        /**
         * Stays 1, a square, when the response has no aspect, because Gson keeps field
         * initialisers on the default constructor.
         */
        public float originalAspect = 1f;
    }

    class Step {
        /**
         * The constants are spelled like the server's lowercase strings, so Gson maps them by
         * name.
         */
        public enum Type {template, crop, user_photo}

        public long id;
        public Type type;
        public int version;
    }

    class Doc {
        public long id;
        public String resultUrl;
        public float resultAspect = 1f;
        public ContentPreview contentPreview;
        public User user;
        public List<Step> steps;
        public String description;
        public int likes;
        public int amountChildren;
        public int amountComments;
        public boolean meLiked;
        public boolean meBookmarked;
        public boolean meOwner;
        public boolean markDeleted;
        /** The steps whose template is known here, set by setTemplateModels; not sent. */
        public transient List<CompositionStep> templateModels;

        public boolean hasSteps() {
            return steps != null && !steps.isEmpty();
        }

        public boolean isMeLiked() {
            return meLiked;
        }

        public void setMeLiked(boolean liked) {
            meLiked = liked;
        }

        public boolean isMeBookmarked() {
            return meBookmarked;
        }

        public boolean isMeOwner() {
            return meOwner;
        }

        /**
         * Only sets the flag; set also copies it over from a fresher copy.
         */
        public void markDeleted() {
            markDeleted = true;
        }

        /**
         * Uses no field of this doc; it only pairs the step with its template.
         */
        public CompositionStep getCompositionStep(Step step, TemplateModel templateModel) {
            return new CompositionStep(step, templateModel);
        }

        /** Keeps the first template's aspects for the doc's preview when it has none. */
        public void joinTemplate(TemplateModel templateModel, int index) {
            // Only index 0 fills the preview, and only when the server sent none; later templates
            // or an existing preview leave it untouched.
            if (index == 0 && contentPreview == null && templateModel != null) {
                contentPreview = new ContentPreview();
                contentPreview.url = templateModel.previewUrl;
                contentPreview.originalAspect = templateModel.originalAspect;
            }
        }

        public void setTemplateModels(List<CompositionStep> steps) {
            // Copies the list, so later changes to the caller's list do not reach the doc; a null
            // argument throws.
            templateModels = new ArrayList<>(steps);
        }

        /** True until every template step of the doc has a known template. */
        public boolean isInvalidTemplateModels() {
            // Returns true only for a null or empty list; any non-empty list counts as valid.
            return templateModels == null || templateModels.isEmpty();
        }

        /** Takes over the state of a newer copy of this doc. */
        public void set(Doc d) {
            // id is not copied, so this object keeps its identity while taking the newer state.
            resultUrl = d.resultUrl;
            resultAspect = d.resultAspect;
            contentPreview = d.contentPreview;
            user = d.user;
            steps = d.steps;
            description = d.description;
            likes = d.likes;
            amountChildren = d.amountChildren;
            amountComments = d.amountComments;
            meLiked = d.meLiked;
            meBookmarked = d.meBookmarked;
            meOwner = d.meOwner;
            markDeleted = d.markDeleted;
            // A copy without resolved templates keeps this doc's own, so a refresh does not drop
            // resolved steps.
            if (d.templateModels != null) templateModels = d.templateModels;
        }
    }

    class Comment {
        public int id;
        public String text;
        public User user;
        public Comment parent;

        /** "author: text". */
        public String getTextWithAuthorName() {
            // With no user or no printable name, only the text is returned.
            String name = user != null ? user.getShortPrintName() : null;
            return TextUtils.isEmpty(name) ? text : name + ": " + text;
        }
    }

    class CommentFeed {
        public ArrayList<Comment> comments;

        public int getCount() {
            // A response without the comments field counts as zero rather than throwing.
            return comments == null ? 0 : comments.size();
        }
    }
}
