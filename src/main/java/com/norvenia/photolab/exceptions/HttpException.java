/*
 * Exception raised for HTTP failures: it carries an optional status code, a description and an
 * optional original description. Both getMessage and getLocalizedMessage build their text from
 * these three fields and ignore any message passed to the superclass.
 */
package com.norvenia.photolab.exceptions;

import android.text.TextUtils;

import java.io.IOException;

import unnamed.StringHelper;

public class HttpException extends IOException {

    public final Integer code;
    public final String description;
    public final String originalDescription;

    public HttpException(Integer code, String description) {
        this(code, description, null);
    }

    public HttpException(Integer code, String description, String originalDescription) {
        this.code = code;
        this.description = description;
        this.originalDescription = originalDescription;
    }

    @Override
    public String getMessage() {
        return getLocalizedMessage();
    }

    @Override
    public String getLocalizedMessage() {
        String codeStr = (code != null ? String.valueOf(code) : "");
        String descriptionStr = (!TextUtils.isEmpty(originalDescription) ? originalDescription : description);
        // The description used is originalDescription when it is non-empty, otherwise description.
        // If that description is empty, only the code string is returned, so a null code with no
        // description gives an empty string. If the code is null, the description is returned on
        // its own. Otherwise the builder starts with the code, and the description is appended
        // after a separating space.
        return ((!TextUtils.isEmpty(descriptionStr) ? StringHelper.newBuilderString(codeStr).append((!TextUtils.isEmpty(codeStr) ? StringHelper.concatTwoStrings(" ", descriptionStr) : descriptionStr)).toString() : codeStr));
    }

}
