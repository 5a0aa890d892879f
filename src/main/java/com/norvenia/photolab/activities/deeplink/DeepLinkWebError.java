package com.norvenia.photolab.activities.deeplink;

/** A link whose content the web could not give; data names the URL that cancelling opens. */
public class DeepLinkWebError extends Exception {
    private final Data data;

    public DeepLinkWebError(Data data, Throwable cause) {
        super(cause);
        this.data = data;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        public final String cancelUrl;

        public Data(String cancelUrl) {
            this.cancelUrl = cancelUrl;
        }
    }
}
