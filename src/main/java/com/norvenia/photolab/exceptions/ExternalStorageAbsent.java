package com.norvenia.photolab.exceptions;

import java.io.IOException;

/** The external storage an image was expected on is not mounted. */
public class ExternalStorageAbsent extends IOException {
}
