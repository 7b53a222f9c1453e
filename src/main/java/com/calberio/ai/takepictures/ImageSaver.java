/*
 * Inserts a JPEG entry named IMG_ plus the current millis under Pictures through MediaStore, then
 * writes the bytes to the URI it got back. It returns true only when the whole write returned.
 */
package com.calberio.ai.takepictures;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.OutputStream;

/**
 * Adds a taken photo to the device gallery (Pictures/ through MediaStore).
 */
public class ImageSaver {
    public static boolean saveToGallery(Activity activity, byte[] bytes) {
        // Null or empty bytes fail before anything is inserted.
        if (bytes == null || bytes.length == 0) {
            return false;
        }
        ContentResolver resolver = activity.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        try {
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // A missing URI here, or a missing stream below, counts as failure.
            if (uri == null) {
                return false;
            }
            try (OutputStream out = resolver.openOutputStream(uri)) {
                if (out == null) {
                    return false;
                }
                out.write(bytes);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
