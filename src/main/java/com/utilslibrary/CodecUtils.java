package com.utilslibrary;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Base64 text codec (UTF-8, no line breaks, URL-safe alphabet) for values handed to and from the
 * server, such as third-party account ids. decode throws on text that is not such Base64.
 */
public class CodecUtils {

    private static final int FLAGS = Base64.NO_WRAP | Base64.URL_SAFE;

    private CodecUtils() {
    }

    public static String encode(String text) {
        if (text == null) {
            return null;
        }
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), FLAGS);
    }

    public static String decode(String text) {
        if (text == null) {
            return null;
        }
        return new String(Base64.decode(text, FLAGS), StandardCharsets.UTF_8);
    }

    public static String transform(String text) {
        return encode(text);
    }
}
