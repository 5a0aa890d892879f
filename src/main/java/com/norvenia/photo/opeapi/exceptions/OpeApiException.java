package com.norvenia.photo.opeapi.exceptions;

import java.io.IOException;

/** An error the processing server reported, with its error code (e.g. "-5"). */
public class OpeApiException extends IOException {

    public final String code;

    public OpeApiException(String code, String message) {
        super(message);
        this.code = code;
    }
}
