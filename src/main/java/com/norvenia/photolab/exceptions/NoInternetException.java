/*
 * IOException whose message is the app's no_connection string, read from the given Context's
 * resources.
 */
package com.norvenia.photolab.exceptions;

import android.content.Context;

import com.informe.halloween.R;

import java.io.IOException;

public class NoInternetException extends IOException {

    public NoInternetException(Context context) {
        super(context.getString(R.string.no_connection));
    }

}
