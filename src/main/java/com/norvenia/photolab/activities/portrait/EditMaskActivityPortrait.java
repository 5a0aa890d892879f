/*
 * Hosts the mask editor fragment directly in the content view and gives it the intent's extras.
 * Every close that goes through finish reads the fragment's masks and returns them with RESULT_OK.
 * With no fragment or no masks, no result is set here.
 */
package com.norvenia.photolab.activities.portrait;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.norvenia.photolab.fragments.EditMaskFragment;
import com.norvenia.photolab.models.EditableMask;

/** The mask editor, held in portrait; closing it hands the (edited) masks back to the caller. */
public class EditMaskActivityPortrait extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            EditMaskFragment fragment = new EditMaskFragment();
            fragment.setArguments(getIntent().getExtras());
            // commitNow adds the fragment at once, so findFragmentById in finish sees it even
            // right after creation.
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        }
    }

    @Override
    public void finish() {
        EditMaskFragment fragment = (EditMaskFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (fragment != null && fragment.masks != null) {
            // setResult has to run before super.finish for the caller to receive it.
            setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(EditableMask.EXTRA, fragment.masks));
        }
        super.finish();
    }
}
