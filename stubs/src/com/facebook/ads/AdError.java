// Stand-in for Audience Network (com.facebook.ads), which no registry serves: only the members the
// app calls. There is no ad network: every load answers "no fill" (AdError.NO_FILL) through the
// SDK's own error callback, posted to the main thread.
package com.facebook.ads;

public class AdError {
    public static final AdError NO_FILL = new AdError(1001, "No Fill");

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
