package com.norvenia.photo.opeapi.exceptions;

import java.io.IOException;

/** The processing server did not finish the task in time. */
public class InProgressTimeoutException extends IOException {

    public InProgressTimeoutException(String message) {
        super(message);
    }
}
