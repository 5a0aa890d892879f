package com.norvenia.photolab.activities;

import android.os.Bundle;

import com.norvenia.photolab.events.BaseEvent;

import icepick.State;

/**
 * A screen that belongs to one upload session (photos cached and uploaded for processing): the
 * session id comes with its intent ("session_id"), else a new session starts here; it survives
 * recreation.
 */
public abstract class UploaderSensitiveActivity extends ToolbarActivity {

    public static final String EXTRA_SESSION_ID = "session_id";

    @State
    public double mSessionId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            mSessionId = getIntent() != null && getIntent().hasExtra(EXTRA_SESSION_ID)
                    ? getIntent().getDoubleExtra(EXTRA_SESSION_ID, 0d) : BaseEvent.newSessionId();
        }
        super.onCreate(savedInstanceState);
    }

    public double getSessionId() {
        return mSessionId;
    }
}
