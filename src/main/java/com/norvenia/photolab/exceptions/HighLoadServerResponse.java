package com.norvenia.photolab.exceptions;

import retrofit2.Response;

/** A first page of a feed failed while the device is online: the server is taken as overloaded. */
public class HighLoadServerResponse extends ErrorServerResponse {

    public HighLoadServerResponse(Response<?> response) {
        super(response);
    }

    public HighLoadServerResponse(String message) {
        super(message);
    }
}
