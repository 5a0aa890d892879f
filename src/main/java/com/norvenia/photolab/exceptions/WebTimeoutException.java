package com.norvenia.photolab.exceptions;

import java.io.IOException;

/** A web page did not load in time. */
public class WebTimeoutException extends IOException {
}
