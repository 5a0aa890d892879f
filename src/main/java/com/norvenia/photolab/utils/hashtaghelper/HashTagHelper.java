/*
 * The watcher rebuilds its spans in afterTextChanged, so they follow every text change on the
 * handled TextView. It drops its old spans, marks each hashtag match, then marks the author's name
 * at the very start and every later occurrence of a parent author's name. addAuthor and
 * addParentAuthor must run before the text is set, because the watcher reads them only when the
 * text changes. Spans read listener and commentId at click time, so create can swap both on a
 * reused helper.
 */
package com.norvenia.photolab.utils.hashtaghelper;

import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.informe.halloween.R;
import com.norvenia.photolab.client.CompositionAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Makes a comment's #hashtags, its author's name (where the text starts with it) and the name of
 * the author it answers clickable in a TextView, each time the text is set.
 */
public class HashTagHelper implements TextWatcher {

    public interface OnClickListener {
        void onHashTagClicked(String hashTag, String commentId);

        void onUserClicked(CompositionAPI.User user, String commentId);
    }

    /**
     * Matches a # followed by one or more letters, digits or underscores in any script: "#cat_2!"
     * yields "#cat_2", and a lone "#" yields nothing.
     */
    private static final Pattern HASH_TAG = Pattern.compile("#[\\p{L}\\p{N}_]+");

    public OnClickListener listener;
    public String commentId;
    private CompositionAPI.User author;
    private final List<CompositionAPI.User> parentAuthors = new ArrayList<>();
    private TextView textView;

    public HashTagHelper(OnClickListener listener) {
        this.listener = listener;
    }

    /** One helper per row view (kept in its tag), so a rebound row gets no second text watcher. */
    public static HashTagHelper create(View view, OnClickListener listener) {
        Object tag = view.getTag(R.id.hash_tag_helper);
        HashTagHelper helper = tag instanceof HashTagHelper ? (HashTagHelper) tag : new HashTagHelper(listener);
        view.setTag(R.id.hash_tag_helper, helper);
        helper.listener = listener;
        // Clears the per-comment data so a reused row keeps nothing from its previous comment
        // until the caller adds it again.
        helper.commentId = null;
        helper.author = null;
        helper.parentAuthors.clear();
        return helper;
    }

    public void handle(TextView textView) {
        // For the same view again, the watcher is already attached, and adding it twice would run
        // afterTextChanged twice per change.
        if (this.textView == textView) return;
        this.textView = textView;
        textView.addTextChangedListener(this);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void addAuthor(CompositionAPI.User user) {
        author = user;
    }

    public void addParentAuthor(CompositionAPI.User user) {
        if (user != null) parentAuthors.add(user);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only this helper's Span type is removed, so other spans on the text stay.
        for (Span span : s.getSpans(0, s.length(), Span.class)) s.removeSpan(span);
        String text = s.toString();
        Matcher m = HASH_TAG.matcher(text);
        while (m.find()) setSpan(s, new Span(m.group(), null), m.start(), m.end());
        String name = author == null ? null : author.getShortPrintName();
        int from = 0;
        // Example: with text "Ann Bob hi", author "Ann" and parent "Bob", the author span covers
        // 0..3 and the parent search starts at 3, finding "Bob" at 4..7.
        if (!TextUtils.isEmpty(name) && text.startsWith(name)) {
            setSpan(s, new Span(null, author), 0, name.length());
            from = name.length();
        }
        for (CompositionAPI.User parent : parentAuthors) {
            String parentName = parent.getShortPrintName();
            // An empty name would be found at every position and the loop would never advance.
            if (TextUtils.isEmpty(parentName)) continue;
            // Each search resumes past the last hit, so hits never overlap: name "aa" in "aaaa"
            // marks 0..2 and 2..4.
            for (int i = text.indexOf(parentName, from); i >= 0; i = text.indexOf(parentName, i + parentName.length())) {
                setSpan(s, new Span(null, parent), i, i + parentName.length());
            }
        }
    }

    private static void setSpan(Editable s, Span span, int start, int end) {
        // Text typed at either edge of a span does not extend it.
        s.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /** A hashtag (user null) or a user name. */
    private class Span extends ClickableSpan {
        final String hashTag;
        final CompositionAPI.User user;

        Span(String hashTag, CompositionAPI.User user) {
            this.hashTag = hashTag;
            this.user = user;
        }

        @Override
        public void onClick(@NonNull View widget) {
            if (listener == null) return;
            // substring(1) drops the leading #, so "#sunset" reaches the listener as "sunset".
            if (user != null) listener.onUserClicked(user, commentId);
            else listener.onHashTagClicked(hashTag.substring(1), commentId);
        }
    }
}
