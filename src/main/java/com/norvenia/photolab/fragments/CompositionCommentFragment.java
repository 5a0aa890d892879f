/*
 * Shows a composition's comments in one GroupRecyclerViewAdapter, with a description group (the
 * composition's own text shown as a comment by its author) above the fetched comments. Loader 0, a
 * CommentsLoader, fetches the feed, and onSuccess fills commentsAdapter. postComment sends the
 * field's text through RestClient and, on success, clears the field and makes the loader reload
 * with a fresh count. A long press selects a comment through a CommentChoiceController that both
 * adapters share; startSelectionMode and finishSelectionMode switch the field's hint.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.informe.halloween.R;
import com.norvenia.photolab.adapters.CommentsAdapter;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.loaders.CommentsLoader;
import com.norvenia.photolab.loaders.RetrofitLoader;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** The comments of a composition (arg TemplateModel.EXTRA): its description, its comments, and a field to post one. */
public class CompositionCommentFragment extends ToolbarFragment
        implements RetrofitLoader.Callback<CompositionAPI.CommentFeed>, OnItemClickListener.OnItemLongClickListener {

    public static final String TAG = UtilsCommon.getTag(CompositionCommentFragment.class.getSimpleName());

    /**
     * Read from the arguments in onViewCreated; createLoader and postComment use its id.
     */
    public CompositionModel composition;
    public RecyclerView.Adapter<?> adapter;
    public CommentsAdapter commentsAdapter;
    public CommentsAdapter descriptionAdapter;
    /**
     * Both adapters share one controller, so a single selection spans the description and the
     * comments.
     */
    public CommentsAdapter.CommentChoiceController choiceController;
    /**
     * Starts at -1, the same value the controller is built with.
     */
    public int mSelectedCommentId = -1;
    public int mSelectedCommentUserId = -1;
    public String mSelectedCommentText;
    public boolean mIsSelectedDescription;
    public EditText editText;

    /** The choice controller's callback: the selection changed. */
    public static class ChoiceCallback implements CommentsAdapter.CommentChoiceController.Callback {
        public final CompositionCommentFragment fragment;

        public ChoiceCallback(CompositionCommentFragment fragment) {
            this.fragment = fragment;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_composition_comments, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = requireContext();
        // The argument under TemplateModel.EXTRA must be a CompositionModel.
        composition = requireArguments().getParcelable(TemplateModel.EXTRA);
        choiceController = new CommentsAdapter.CommentChoiceController(-1, new ChoiceCallback(this));
        // The flag is true only for the description group.
        descriptionAdapter = new CommentsAdapter(context, true, choiceController, null, this);
        commentsAdapter = new CommentsAdapter(context, false, choiceController, null, this);
        // With no description, the description group stays empty and the comments start at the
        // top.
        if (!UtilsCommon.isEmpty(composition.description)) {
            CompositionAPI.Comment description = new CompositionAPI.Comment();
            description.text = composition.description;
            description.user = composition.doc.user;
            descriptionAdapter.setComments(Collections.singletonList(description));
        }
        // The description group is listed first, so it sits above the comments.
        adapter = new GroupRecyclerViewAdapter(TAG, Arrays.asList(descriptionAdapter, commentsAdapter));
        RecyclerView list = view.findViewById(android.R.id.list);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        editText = view.findViewById(android.R.id.edit);
        view.findViewById(R.id.send).setOnClickListener(v -> postComment());
        // Loader id 0 is the one postComment looks up to reload after posting.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public RetrofitLoader<CompositionAPI.CommentFeed, ?> createLoader() {
        // Passes the composition's known comment count along with its id.
        return new CommentsLoader(requireContext(), RestClient.getClient(requireContext()), composition.id,
                composition.amountComments);
    }

    @Override
    public void onSuccess(CompositionAPI.CommentFeed feed) {
        // The result can arrive after the fragment is gone, so it is dropped then. The feed's list
        // is copied into a new list for the adapter.
        if (!UtilsCommon.isDead(this)) commentsAdapter.setComments(new ArrayList<>(feed.comments));
    }

    @Override
    public void onFailure(Exception e) {
        if (!UtilsCommon.isDead(this)) ErrorHandler.handle(requireContext(), e, getView());
    }

    public void postComment() {
        String text = editText.getText().toString().trim();
        // Blank or whitespace-only text sends nothing.
        if (text.isEmpty()) return;
        // The request callback uses the application context, so it does not depend on the fragment
        // still being attached.
        Context context = requireContext().getApplicationContext();
        RestClient.getClient(context).postComment(composition.id, text).enqueue(new Callback<CompositionAPI.Comment>() {
            @Override
            public void onResponse(Call<CompositionAPI.Comment> call, Response<CompositionAPI.Comment> response) {
                // On a dead fragment or a failed response, the typed text stays in the field.
                if (UtilsCommon.isDead(CompositionCommentFragment.this)
                        || !ErrorHandler.checkResponse(context, response)) return;
                editText.setText(null);
                // The loader may be absent, for example if it was never initialised; then nothing
                // reloads.
                CommentsLoader loader = (CommentsLoader) LoaderManager.getInstance(CompositionCommentFragment.this).getLoader(0);
                if (loader != null) {
                    loader.needsCountRefresh = true;
                    // onContentChanged makes a started loader load again, and otherwise marks it
                    // to reload once started; needsCountRefresh is set first so that load
                    // refreshes the count.
                    loader.onContentChanged();
                }
            }

            @Override
            public void onFailure(Call<CompositionAPI.Comment> call, Throwable t) {
                if (!UtilsCommon.isDead(CompositionCommentFragment.this)) ErrorHandler.handle(context, t, getView());
            }
        });
    }

    /**
     * Plain taps do nothing; only long presses act.
     */
    @Override
    public void onItemClick(RecyclerView.ViewHolder holder, View view) {
    }

    @Override
    public boolean onItemLongClick(RecyclerView.ViewHolder holder, View view) {
        // Both groups are CommentsAdapters, so the cast holds for any position that resolves to a
        // group.
        GroupRecyclerViewAdapter.PositionInfo info = ((GroupRecyclerViewAdapter) adapter).getPositionInfo(holder.getBindingAdapterPosition());
        CompositionAPI.Comment comment = info == null ? null : ((CommentsAdapter) info.groupAdapter).getItem(info.positionInGroup);
        // Returning false leaves the long press unhandled when no comment is under it.
        if (comment == null) return false;
        choiceController.select(comment.id);
        return true;
    }

    public void startSelectionMode() {
        // While a comment is selected, the field's hint shows that comment's text.
        editText.setHint(mSelectedCommentText);
    }

    public void finishSelectionMode() {
        // Restores the default hint when selection mode ends.
        editText.setHint(R.string.comments_hint);
    }
}
