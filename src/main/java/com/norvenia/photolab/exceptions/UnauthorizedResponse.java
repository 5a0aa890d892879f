package com.norvenia.photolab.exceptions;

import retrofit2.Response;

/** The social API answered 401: the user's token is missing or no longer valid. */
public class UnauthorizedResponse extends ErrorServerResponse {

    public UnauthorizedResponse(Response<?> response) {
        super(response);
    }
}
