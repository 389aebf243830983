/*
 * Uses standard Base64 without line breaks; decode throws IllegalArgumentException for text that
 * is not valid Base64.
 */
package app.lib;

import java.util.Base64;

public final class EncodeUtils {

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String text) {
        return Base64.getDecoder().decode(text);
    }
}
