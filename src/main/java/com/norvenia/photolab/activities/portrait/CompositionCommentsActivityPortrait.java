/*
 * Hosts the comment fragment under a tag and passes the intent's extras straight on as its
 * arguments. On back it finds the fragment again by that tag to check for an unsent comment.
 */
package com.norvenia.photolab.activities.portrait;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.informe.halloween.R;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.fragments.CompositionCommentFragment;
import com.norvenia.photolab.fragments.LeaveDialogFragment;

/** The comments screen of a composition (extra TemplateModel.EXTRA). */
public class CompositionCommentsActivityPortrait extends ToolbarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.comments_title);
        // Only on the first creation, so a fragment restored after recreation is kept.
        if (savedInstanceState == null) {
            CompositionCommentFragment fragment = new CompositionCommentFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, fragment, CompositionCommentFragment.TAG).commit();
        }
    }

    /** Back with an unsent comment asks whether to leave it (LeaveDialogFragment). */
    @Override
    public boolean handleBackPress() {
        Fragment comments = getSupportFragmentManager().findFragmentByTag(CompositionCommentFragment.TAG);
        // Back goes ahead (false) when the fragment is missing or its text is blank after
        // trimming; otherwise the leave dialog is shown and back is consumed (true).
        if (!(comments instanceof CompositionCommentFragment)
                || ((CompositionCommentFragment) comments).editText.getText().toString().trim().isEmpty()) return false;
        LeaveDialogFragment.show(this, true, false);
        return true;
    }
}
