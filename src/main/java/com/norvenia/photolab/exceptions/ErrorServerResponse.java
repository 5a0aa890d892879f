/*
 * An IOException for an HTTP error reply; code holds the status, or 0 when built from a message
 * alone.
 */
package com.norvenia.photolab.exceptions;

import java.io.IOException;

import retrofit2.Response;

/** A server answered with an error status: "code message". */
public class ErrorServerResponse extends IOException {

    public final int code;

    public ErrorServerResponse(Response<?> response) {
        // A 404 reply with message "Not Found" gives "404 Not Found".
        super(response.code() + " " + response.message());
        this.code = response.code();
    }

    public ErrorServerResponse(String message) {
        super(message);
        this.code = 0;
    }
}
