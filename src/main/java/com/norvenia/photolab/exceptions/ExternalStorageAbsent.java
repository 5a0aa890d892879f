package com.norvenia.photolab.exceptions;

import java.io.IOException;

/** External storage is not mounted, so a file on it can't be reached. */
public class ExternalStorageAbsent extends IOException {
}
