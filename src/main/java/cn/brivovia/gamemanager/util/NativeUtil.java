/*
 * Checks whether a path names an existing file, and turns a string into the lower-case hex MD5
 * digest of its UTF-8 bytes.
 */
package cn.brivovia.gamemanager.util;

import java.io.File;
import java.security.MessageDigest;

/**
 * File and signing helpers. The product's native signing library is not to be had: this is a
 * plain Java stand-in whose getMd5Treated gives the MD5 of the data, as lower-case hex.
 */
public class NativeUtil {

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    public static String getMd5Treated(String data) {
        try {
            // A null argument is hashed as an empty string, and any failure returns null instead
            // of throwing.
            byte[] digest = MessageDigest.getInstance("MD5").digest((data == null ? "" : data).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // The mask maps each signed byte to 0–255, so every byte prints as exactly two
                // digits, e.g. 10 as "0a".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
