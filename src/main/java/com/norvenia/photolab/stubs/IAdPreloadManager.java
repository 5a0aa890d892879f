package com.norvenia.photolab.stubs;

/** The app's ad manager as AdHelper hands it out; callers cast it to AdPreloadManager. */
public interface IAdPreloadManager {
    void preload();
}
