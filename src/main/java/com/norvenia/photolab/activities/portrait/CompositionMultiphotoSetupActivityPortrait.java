/*
 * Builds its only control in code: an OK button added to the content frame that returns RESULT_OK
 * with a new Fixed and closes.
 */
package com.norvenia.photolab.activities.portrait;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import com.informe.halloween.R;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.models.Fixed;

/** Confirms a post of a result made of several photos (extra ProcessingResultEvent.EXTRA): answers a Fixed. */
public class CompositionMultiphotoSetupActivityPortrait extends ToolbarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button done = new Button(this);
        done.setId(android.R.id.button1);
        done.setText(R.string.ok);
        // Each tap builds a fresh Fixed; nothing from the incoming extra is read here.
        done.setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra(Fixed.EXTRA, Fixed.create()));
            finish();
        });
        ((android.view.ViewGroup) findViewById(R.id.content_frame)).addView(done);
    }
}
