package com.norvenia.photolab.utils;

import android.os.SystemClock;

/** Lets through one action, then blocks the next ones that come within 500 ms of it. */
public class UltrafastActionBlocker {
    private static final long BLOCK_MS = 500;
    private long lastAllowed = -BLOCK_MS;

    public boolean isActionAllowed() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastAllowed < BLOCK_MS) return false;
        lastAllowed = now;
        return true;
    }
}
