package com.norvenia.photolab.fragments;

/** Runs once the camera permission is granted: the preview shows the camera. */
public class PhotoChooserCameraPreviewFragment$1 implements Runnable {
    public final PhotoChooserCameraPreviewFragment fragment;

    public PhotoChooserCameraPreviewFragment$1(PhotoChooserCameraPreviewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.startCamera();
    }
}
