package com.norvenia.photo.opeapi.exceptions;

/** The processing server found no face in the photo, which the effect needs. */
public class NoFace extends OpeApiException {

    public NoFace(String code, String message) {
        super(code, message);
    }
}
