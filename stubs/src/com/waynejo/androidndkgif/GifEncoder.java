/*
 * Stand-in, not part of the app: androidndkgif's GifEncoder (not served). The app calls only
 * close(), from the debug dialog's "native crash" button, on an encoder that was never opened;
 * the library then fails in native code, and this stand-in fails the same call with an exception.
 */
package com.waynejo.androidndkgif;

public class GifEncoder {

    private long nativeObject;

    public void close() {
        if (nativeObject == 0) throw new IllegalStateException("GifEncoder: close() without init()");
        nativeObject = 0;
    }
}
