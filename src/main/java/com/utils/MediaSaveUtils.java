/*
 * Copies a local image or video file into the device's shared gallery and reports success as a
 * boolean, optionally with a toast. saveToGallery is the toast-on shortcut for
 * saveToGalleryWithToast. That method picks the metadata by type. On Android 10 and later it
 * inserts a MediaStore row and streams the file's bytes into it. On older versions it asks for
 * storage permission and hands the path to MediaStore.Images.Media.insertImage. Both paths then
 * broadcast a scan request for the source file, and any exception is turned into a false result.
 */
package com.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import com.calberio.ai.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 媒体保存工具类，支持图片和视频保存到相册
 */
public class MediaSaveUtils {

    /**
     * Media kinds accepted by the save methods; any value other than TYPE_VIDEO is saved as an
     * image.
     */
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_VIDEO = 2;

    /**
     * 保存媒体文件到相册（默认显示 Toast）
     */
    public static boolean saveToGallery(Context context, File file, int type) {
        return saveToGalleryWithToast(context, file, type, true);
    }

    /**
     * 保存媒体文件到相册
     *
     * @param context  上下文
     * @param file     文件
     * @param type     类型 TYPE_IMAGE 或 TYPE_VIDEO
     * @param showToast 是否显示提示
     */
    public static boolean saveToGalleryWithToast(Context context, File file, int type, boolean showToast) {
        // The single catch below covers every failure in this block, including the IOExceptions
        // thrown on purpose for a null row or stream, so callers only ever see true or false.
        try {
            String description;
            String displayName;
            String mimeType;
            String title;

            if (type == TYPE_VIDEO) {
                description = "This is an Video";
                // The name is the current epoch millisecond count plus an extension, e.g. 12345 ms
                // gives 12345.mp4, so two saves in the same millisecond get the same display name.
                displayName = System.currentTimeMillis() + ".mp4";
                mimeType = "video/mp4";
                title = "video";
            } else {
                description = "This is an image";
                displayName = System.currentTimeMillis() + ".jpg";
                mimeType = "image/jpeg";
                title = "Image.jpg";
            }

            // From Android 10 the file is copied into MediaStore under Pictures/Calberio, and videos
            // go under Movies/Calberio. The Images column keys are the same MediaColumns keys the
            // video table uses.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DESCRIPTION, description);
                values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
                values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
                values.put(MediaStore.Images.Media.TITLE, title);
                values.put(MediaStore.Images.Media.RELATIVE_PATH,
                        type == TYPE_VIDEO ? "Movies/Calberio" : "Pictures/Calberio");

                Uri external;
                if (type == TYPE_VIDEO) {
                    external = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else {
                    external = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }

                ContentResolver resolver = context.getContentResolver();
                // insert returns the new row's content Uri or null; a null Uri leaves os null,
                // which is reported below as an IOException.
                Uri insertUri = resolver.insert(external, values);

                BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file));
                OutputStream os = null;
                try {
                    if (insertUri != null) {
                        os = resolver.openOutputStream(insertUri);
                    }
                    if (os == null) {
                        throw new IOException("Cannot open gallery output stream");
                    }
                    byte[] buffer = new byte[4096];
                    int len;
                    while ((len = inputStream.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                    }
                    os.flush();
                } finally {
                    try {
                        if (os != null) {
                            os.close();
                        }
                    } finally {
                        inputStream.close();
                    }
                }

                // Asks the media scanner to index the expected path of the new entry, built from
                // the same folder and displayName written into RELATIVE_PATH and DISPLAY_NAME
                // above; no completion callback is passed.
                MediaScannerConnection.scanFile(context, new String[]{
                        Environment.getExternalStorageDirectory().getAbsolutePath()
                                + "/" + (type == TYPE_VIDEO ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES)
                                + "/Calberio/" + displayName
                }, null, null);
            } else {
                // This branch casts context to Activity, so a non-Activity context throws and ends
                // in the failure path; when permission is not granted the method returns false
                // directly, skipping the failure toast.
                if (!PermissionUtils.requestStoragePermission((Activity) context)) {
                    return false;
                }
                // insertImage takes the source path plus the generated name and description and
                // returns null on failure, which becomes an IOException so the catch reports it.
                if (MediaStore.Images.Media.insertImage(
                        context.getContentResolver(),
                        file.getAbsolutePath(),
                        displayName,
                        description
                ) == null) {
                    throw new IOException("Gallery insert failed");
                }
            }

            // Runs after either branch succeeds and names the source file rather than the gallery
            // copy.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri.fromFile(file);
            intent.setData(uri);
            context.sendBroadcast(intent);

            if (showToast) {
                Toast.makeText(context,
                        context.getString(R.string.img_save_success),
                        Toast.LENGTH_SHORT).show();
            }
            return true;
        } catch (Exception e) {
            if (showToast) {
                Toast.makeText(context,
                        context.getString(R.string.img_save_fail),
                        Toast.LENGTH_SHORT).show();
            }
            e.printStackTrace();
            return false;
        }
    }
}
