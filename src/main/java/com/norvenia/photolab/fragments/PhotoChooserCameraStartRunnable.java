package com.norvenia.photolab.fragments;

/** Runs once the camera permission is granted: the preview shows the camera. */
public class PhotoChooserCameraStartRunnable implements Runnable {
    public final PhotoChooserCameraPreviewFragment fragment;

    public PhotoChooserCameraStartRunnable(PhotoChooserCameraPreviewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.startCamera();
    }
}
