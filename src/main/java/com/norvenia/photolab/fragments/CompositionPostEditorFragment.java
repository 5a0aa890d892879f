/*
 * Shows an editable description and hands the trimmed text to the host activity when the post
 * button is clicked.
 */
package com.norvenia.photolab.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.informe.halloween.R;
import com.norvenia.stickers.utils.UtilsCommon;

/** The description of a post (arg EXTRA_TEXT) and its post button, which hands it to the host. */
public class CompositionPostEditorFragment extends ToolbarFragment {

    public static final String TAG = UtilsCommon.getTag(CompositionPostEditorFragment.class.getSimpleName());

    /** The host that takes the description. */
    public interface DescriptionEditor {
        /**
         * description is null when the field is empty or only whitespace; v is the clicked post
         * button.
         */
        void onDescriptionSubmitted(View v, String description);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_composition_post_editor, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EditText text = view.findViewById(android.R.id.edit);
        // Filled only on first creation, so after recreation the EditText's own saved text is kept
        // instead of being reset to the argument.
        if (savedInstanceState == null) text.setText(requireArguments().getString(Intent.EXTRA_TEXT));
        view.findViewById(R.id.post).setOnClickListener(v -> {
            // Trimmed, so "  hi  " is sent as "hi" and "   " as null; the cast below throws
            // ClassCastException if the host activity does not implement DescriptionEditor.
            String description = text.getText().toString().trim();
            ((DescriptionEditor) requireActivity()).onDescriptionSubmitted(v, description.isEmpty() ? null : description);
        });
    }
}
