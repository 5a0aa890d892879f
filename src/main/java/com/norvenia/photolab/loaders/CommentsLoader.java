/*
 * Fetches the comments of one document through the API and supports a "load more" mode. A caller
 * sets pendingCount, and the next load keeps the previous comments and puts the new page after
 * them. The first successful load also fetches the document's comment total and posts it on the
 * EventBus when it differs. reachedEnd stops further paging requests.
 */
package com.norvenia.photolab.loaders;

import android.content.Context;
import android.net.Uri;

import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.events.CommentsCountChangedEvent;
import com.norvenia.photolab.exceptions.ErrorServerResponse;
import com.norvenia.photolab.exceptions.IllegalServerAnswer;
import com.norvenia.photolab.exceptions.UnauthorizedResponse;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Response;

public class CommentsLoader extends RetrofitLoader {

    public static final Uri commentsUri = Utils.buildUri("comments");

    public final long docId;
    public int commentsCount;
    public boolean needsCountRefresh = true;
    /**
     * Callers set this to ask for more comments; each load reads it once and resets it to zero.
     */
    public int pendingCount = 0;
    public boolean reachedEnd;
    public final Pattern newlinePattern = Pattern.compile("\n+");

    public CommentsLoader(Context context, CompositionAPI api, long docId, int docCommentCount) {
        super(context, api, commentsUri);

        this.docId = docId;
        commentsCount = docCommentCount;
    }

    @Override
    public Object loadFromApi(Object api) throws IOException {
        CompositionAPI compositionAPI = (CompositionAPI) api;
        CompositionAPI.CommentFeed feed;
        int pendingCnt = pendingCount;
        pendingCount = 0;

        CompositionAPI.CommentFeed prevFeed = (CompositionAPI.CommentFeed) getLastResult();
        ArrayList<CompositionAPI.Comment> prevData = null;
        // Earlier comments are carried over only for a paging load, and a zero pendingCount
        // reloads from scratch. Once the end has been reached, a paging load returns the cached
        // feed without a request.
        if (prevFeed != null && !UtilsCommon.isEmpty(prevFeed.comments) && pendingCnt > 0) {
            if (reachedEnd) {
                return prevFeed;
            }
            prevData = new ArrayList<>(prevFeed.comments);
        }
        reachedEnd = false;

        Call<CompositionAPI.CommentFeed> feedCall = pendingCnt == 0 ? compositionAPI.comments(docId) : compositionAPI.comments(docId, pendingCnt);
        Response<CompositionAPI.CommentFeed> response = feedCall.execute();
        if (!response.isSuccessful()) {
            if (response.raw().code() == 401) {
                throw new UnauthorizedResponse(response);
            } else {
                throw new ErrorServerResponse(response);
            }
        }
        feed = response.body();
        if (feed == null) {
            throw new IllegalServerAnswer();
        }

        // Failures here are only printed, and needsCountRefresh stays true, so the next load tries
        // again.
        if (needsCountRefresh) {
            try {
                Response<CompositionAPI.Doc> docResponse = compositionAPI.fetchDoc(docId).execute();
                int commentAmount = docResponse.body().amountComments;
                if (commentAmount != commentsCount) {
                    commentsCount = commentAmount;
                    EventBus.getDefault().post(new CommentsCountChangedEvent(docId, commentsCount));
                }
                needsCountRefresh = false;
            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }
        }

        boolean isZeroResponse = UtilsCommon.isEmpty(feed.comments);

        if (!isZeroResponse) {
            for (CompositionAPI.Comment comment : feed.comments) {
                // Runs of newlines collapse to one, so "a\n\n\nb" becomes "a\nb".
                String fixed = newlinePattern.matcher(comment.text).replaceAll("\n");
                comment.text = fixed;
            }
        }

        if (!UtilsCommon.isEmpty(prevData)) {
            if (isZeroResponse) {
                feed.comments = prevData;
            } else {
                // Previous comments go first, followed by the newly fetched page.
                feed.comments.addAll(0, prevData);
            }
        }
        // Paging ends on an empty page or once the feed holds as many comments as the stored
        // total, for example 20 of 20.
        reachedEnd = isZeroResponse || feed.getCount() == commentsCount;

        return feed;
    }
}
