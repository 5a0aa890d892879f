/*
 * Shows a composition's comments in a RecyclerView, each with an avatar, hashtag-aware text and
 * either an action button or a custom view. The comment list and the anchor id are replaced
 * through setters that report the old count to notifyGroupChanged. CommentChoiceController keeps a
 * single selected comment id, toggles it, and pushes each change into the owning comment fragment.
 * That push refreshes the list, records the selection details, sends an analytics event and starts
 * or ends selection mode. Taps and long taps on a row go to one shared listener that is detached
 * when the row is recycled.
 */
package com.norvenia.photolab.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.informe.halloween.R;
import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.controls.statedview.StatedFrameLayout;
import com.norvenia.photolab.fragments.CompositionCommentFragment;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.photolab.utils.glide.CircleTransform;
import com.norvenia.photolab.utils.hashtaghelper.HashTagHelper;
import com.norvenia.stickers.adapters.RecycledView;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.List;

public class CommentsAdapter extends GroupAdapter {
    public static final String TAG = UtilsCommon.getTag(CommentsAdapter.class.getSimpleName());
    public final LayoutInflater inflater;
    public final RequestManager requestManager;
    public final Transformation[] avatarTransformations;
    /**
     * When true, rows show the custom view and hide the action button; when false, the reverse.
     */
    public final boolean customMode;
    public List<CompositionAPI.Comment> comments;
    public final HashTagHelper.OnClickListener hashTagClickListener;
    public final OnItemClickListener.OnItemLongClickListener itemLongClickListener;
    public final CommentChoiceController choiceController;
    /**
     * Id of the highlighted anchor comment, or -1 for none; rows whose id matches get the anchor
     * background.
     */
    public long anchorCommentId = -1;

    /**
     * Holds the one selected comment id, with -1 meaning no selection; the callback must be a
     * CompositionCommentFragment.ChoiceCallback or select throws ClassCastException.
     */
    public static class CommentChoiceController {
        public int selectedId;
        public final Callback callback;

        public interface Callback {
        }

        public CommentChoiceController(int selectedId, Callback callback) {
            this.selectedId = selectedId;
            this.callback = callback;
        }

        public void select(int id) {
            int previousId = this.selectedId;
            // Selecting the current id again clears the selection, e.g. selectedId 5 and select(5)
            // gives -1, while select(7) gives 7.
            if (previousId == id) {
                id = -1;
            }
            this.selectedId = id;
            // The fragment is told only when the value changed, so selecting -1 while nothing is
            // selected does nothing.
            if (callback != null && previousId != id) {
                // Update the owning comment screen with the new selection
                CompositionCommentFragment fragment = ((CompositionCommentFragment.ChoiceCallback) callback).fragment;
                if (!UtilsCommon.isDead(fragment)) {
                    RecyclerView.Adapter<?> adapter = fragment.adapter;
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    CommentChoiceController controller = fragment.choiceController;
                    if (controller != null) {
                        // The id is read back from the fragment's controller; if it is -1, or the
                        // comment or its user cannot be found, control falls through to clearing
                        // the fragment's selection state.
                        int currentId = controller.selectedId;
                        if (currentId != -1) {
                            CommentsAdapter commentsAdapter = fragment.commentsAdapter;
                            if (commentsAdapter != null) {
                                boolean isDescription = false;
                                // Regular comments are searched first, then the description
                                // adapter; a match there marks the selection as the description.
                                CompositionAPI.Comment comment = commentsAdapter.findById(currentId);
                                if (comment == null) {
                                    comment = fragment.descriptionAdapter.findById(currentId);
                                    isDescription = comment != null;
                                }
                                if (comment != null) {
                                    CompositionAPI.User user = comment.user;
                                    if (user != null) {
                                        fragment.mSelectedCommentId = currentId;
                                        fragment.mSelectedCommentUserId = user.uid;
                                        fragment.mSelectedCommentText = comment.text;
                                        fragment.mIsSelectedDescription = isDescription;
                                        Context context = fragment.requireContext();
                                        // For the description the event reports the composition id
                                        // instead of the comment id.
                                        long commentId = fragment.mIsSelectedDescription ? fragment.composition.id : fragment.mSelectedCommentId;
                                        AnalyticsEvent.CommentOwner owner = AnalyticsEvent.CommentOwner.get(context, fragment.mSelectedCommentUserId, fragment.composition.getUserUid(), isDescription);
                                        VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
                                        EventParams.Builder builder = EventParams.newBuilder();
                                        builder.putString("commentId", Long.toString(commentId));
                                        builder.putString("owner", owner.value);
                                        manager.sendEvent("comment_long_tap", builder.build());
                                        // Returning here skips the clearing code below, so
                                        // selection mode stays open.
                                        fragment.startSelectionMode();
                                        return;
                                    }
                                }
                            }
                        }
                    }
                    // Reached for a cleared selection or one whose comment or user could not be
                    // resolved; it resets every selection field and closes selection mode.
                    fragment.mSelectedCommentId = -1;
                    fragment.mSelectedCommentUserId = -1;
                    fragment.mSelectedCommentText = null;
                    fragment.mIsSelectedDescription = false;
                    fragment.finishSelectionMode();
                }
            }
        }
    }

    /**
     * Row holder that routes clicks on the avatar, the text and the whole row, and long clicks on
     * the text and row, to one listener; with no listener attached, clicks are ignored and long
     * clicks return false so they are not consumed.
     */
    public static class CommentHolder extends MultiChoiceController.MultiChoiceViewHolder implements RecycledView {
        public OnItemClickListener.OnItemLongClickListener clickListener;
        public final ImageView avatar;
        public final TextView text;
        public final View actionButton;
        public final View customView;

        public CommentHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
            this(layoutInflater.inflate(R.layout.item_comment, viewGroup, false));
        }

        private CommentHolder(View view) {
            super(view, null, (StatedFrameLayout) view);
            this.avatar = view.findViewById(android.R.id.icon);
            this.text = view.findViewById(android.R.id.text1);
            this.actionButton = view.findViewById(android.R.id.button1);
            this.customView = view.findViewById(android.R.id.custom);
            this.avatar.setOnClickListener(this);
            this.text.setOnClickListener(this);
            this.text.setOnLongClickListener(this);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onRecycled() {
            this.clickListener = null;
        }

        @Override
        public void onClick(View view) {
            OnItemClickListener.OnItemLongClickListener listener = this.clickListener;
            if (listener != null) {
                listener.onItemClick(this, view);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            OnItemClickListener.OnItemLongClickListener listener = this.clickListener;
            if (listener != null) {
                return listener.onItemLongClick(this, view);
            }
            return false;
        }
    }

    /**
     * Avatars are center-cropped and then made circular, in that array order.
     */
    public CommentsAdapter(Context context, boolean customMode, CommentChoiceController choiceController, HashTagHelper.OnClickListener hashTagClickListener, OnItemClickListener.OnItemLongClickListener itemLongClickListener) {
        this.inflater = LayoutInflater.from(context);
        this.requestManager = Glide.with(context);
        this.choiceController = choiceController;
        this.avatarTransformations = new Transformation[]{new CenterCrop(), new CircleTransform()};
        this.customMode = customMode;
        this.hashTagClickListener = hashTagClickListener;
        this.itemLongClickListener = itemLongClickListener;
        // Stable ids come from getItemId, which uses each comment's id.
        setHasStableIds(true);
    }

    /**
     * All rows share one type, keyed by their layout resource id.
     */
    @Override
    public int getItemViewType(int position) {
        return R.layout.item_comment;
    }

    @Override
    public int getItemCount() {
        List<CompositionAPI.Comment> list = this.comments;
        return list == null ? 0 : list.size();
    }

    @Override
    public long getItemId(int position) {
        CompositionAPI.Comment comment = getItem(position);
        // Falls back to the position when the index is out of range.
        return comment != null ? comment.id : position;
    }

    @Override
    public String getLogTag() {
        return TAG;
    }

    @Override
    public boolean isItemSelectable(int position) {
        return true;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        CommentHolder commentHolder = (CommentHolder) viewHolder;
        CompositionAPI.Comment comment = getItem(position);
        if (comment != null) {
            commentHolder.customView.setVisibility(customMode ? View.VISIBLE : View.GONE);
            commentHolder.actionButton.setVisibility(!customMode ? View.VISIBLE : View.GONE);
            // In custom mode the action button has no listener, so it cannot raise clicks while
            // hidden.
            commentHolder.actionButton.setOnClickListener(customMode ? null : commentHolder);
            // A new helper is made on every bind and given this comment's id and its author and
            // parent author before the text is set.
            HashTagHelper helper = HashTagHelper.create(commentHolder.itemView, hashTagClickListener);
            helper.handle(commentHolder.text);
            CompositionAPI.Comment parent = comment.parent;
            CompositionAPI.User parentAuthor = parent != null ? parent.user : null;
            String textWithAuthorName = comment.getTextWithAuthorName();
            CompositionAPI.User author = comment.user;
            helper.commentId = Integer.toString(comment.id);
            helper.addAuthor(author);
            helper.addParentAuthor(parentAuthor);
            commentHolder.text.setText(textWithAuthorName);
            commentHolder.itemView.setBackgroundResource(this.anchorCommentId == comment.id ? R.drawable.comment_anchor_selector : R.drawable.comment_selector);
            if (this.choiceController != null && (commentHolder.checkable != null)) {
                int id = comment.id;
                int selectedId = this.choiceController.selectedId;
                // A selectedId of -1 never checks a row, even one whose id is -1.
                boolean checked = selectedId != -1 && selectedId == id;
                commentHolder.checkable.setChecked(checked);
            }
            // Rows without a valid user hide the avatar with INVISIBLE, keeping its space, and
            // cancel any earlier load for that view.
            boolean hasAvatar = comment.user != null && comment.user.isValid();
            commentHolder.avatar.setVisibility(!hasAvatar ? View.INVISIBLE : View.VISIBLE);
            if (hasAvatar) {
                this.requestManager.asBitmap().load(Utils.parseUri(comment.user.profilePicture)).placeholder(R.drawable.userpic_default_small).diskCacheStrategy(DiskCacheStrategy.ALL).transform(this.avatarTransformations).into(commentHolder.avatar);
            } else {
                this.requestManager.clear(commentHolder.avatar);
            }
            // The listener is set last, so a row that got no comment keeps no listener.
            commentHolder.clickListener = this.itemLongClickListener;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CommentHolder(this.inflater, parent);
    }

    /**
     * Clears the background, cancels the avatar load and detaches the listener so a reused row
     * shows nothing from its last comment.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
        CommentHolder commentHolder = (CommentHolder) viewHolder;
        super.onViewRecycled(commentHolder);
        commentHolder.itemView.setBackground(null);
        this.requestManager.clear(commentHolder.avatar);
        commentHolder.clickListener = null;
    }

    @Override
    public CompositionAPI.Comment getItem(int position) {
        if (Utils.isValidIndex(this.comments, position)) {
            return this.comments.get(position);
        }
        return null;
    }

    /**
     * Linear scan that returns the first comment with that id, or null for an empty or null list.
     */
    public CompositionAPI.Comment findById(long id) {
        if (UtilsCommon.isEmpty(this.comments)) {
            return null;
        }
        for (CompositionAPI.Comment comment : this.comments) {
            if (comment.id == id) {
                return comment;
            }
        }
        return null;
    }

    public void setComments(List<CompositionAPI.Comment> comments) {
        // The old count is read before the list is swapped so notifyGroupChanged can compare it
        // with the new one.
        int itemCount = getItemCount();
        this.comments = comments;
        notifyGroupChanged(itemCount);
    }

    /**
     * Null clears the anchor to -1; nothing is redrawn when the id is unchanged.
     */
    public void setSelectedComment(CompositionAPI.Comment comment) {
        long id;
        if (comment != null) {
            id = comment.id;
        } else {
            id = -1;
        }
        if (id != this.anchorCommentId) {
            int itemCount = getItemCount();
            this.anchorCommentId = id;
            notifyGroupChanged(itemCount);
        }
    }
}
