package com.norvenia.photolab.exceptions;

import java.io.IOException;

/** A server answered successfully but without the data expected. */
public class IllegalServerAnswer extends IOException {
}
