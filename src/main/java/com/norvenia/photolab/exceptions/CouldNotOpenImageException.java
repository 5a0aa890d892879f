package com.norvenia.photolab.exceptions;

import java.io.IOException;

/** An image file could not be opened or moved. */
public class CouldNotOpenImageException extends IOException {
}
