package com.norvenia.stickers.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/** The server's ETag of a sticker file is the MD5 of its bytes. */
public class ETagHelper {
    /** Lower-case hex MD5 of the file, or null when it can't be read. */
    public static String getMd5(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) md.update(buf, 0, n);
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return null;
        } finally {
            UtilsCommon.closeSilently(in);
        }
    }
}
