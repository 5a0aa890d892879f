package com.norvenia.photolab.exceptions;

import java.io.IOException;

/** Processing could not start: none of the photos was uploaded. */
public class NoPhotoUploadedException extends IOException {
}
