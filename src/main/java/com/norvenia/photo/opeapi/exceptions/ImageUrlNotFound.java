package com.norvenia.photo.opeapi.exceptions;

import java.io.IOException;

/** The processing server no longer has an uploaded image (its url answers not found). */
public class ImageUrlNotFound extends IOException {

    public ImageUrlNotFound(String url) {
        super(url);
    }
}
