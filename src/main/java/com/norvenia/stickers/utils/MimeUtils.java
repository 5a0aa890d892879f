package com.norvenia.stickers.utils;

import android.content.ContentResolver;
import android.net.Uri;
import android.webkit.MimeTypeMap;

public class MimeUtils {
    /** The file extension of a uri: from its content type for content: uris, else from its path. */
    public static String getExtension(ContentResolver resolver, Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri));
        }
        String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        return UtilsCommon.isEmpty(ext) ? null : ext;
    }
}
