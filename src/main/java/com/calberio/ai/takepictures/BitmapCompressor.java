package com.calberio.ai.takepictures;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * JPEG bytes of a camera frame, at the given quality lowered in steps of 10 (down to 10) until
 * they fit in maxBytes.
 */
public class BitmapCompressor {
    public static byte[] compress(Bitmap bitmap, int maxBytes, int quality) {
        if (bitmap == null) {
            throw new IllegalArgumentException("No camera frame");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        while (out.size() > maxBytes && quality > 10) {
            quality -= 10;
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        return out.toByteArray();
    }
}
