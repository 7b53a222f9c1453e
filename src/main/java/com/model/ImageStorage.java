/*
 * Lays out a tree of folders under the app's external files directory, named by the app_dirsname
 * string resource, and writes images into it. Every directory getter builds a File, creates the
 * directory with its parents when it is absent, and returns it; getImageDir, getCameraDir and
 * getSchoolDir nest on each other, giving paths such as <app>/image/camera. The save methods
 * compress a Bitmap as PNG into one of these folders. Most of them report a failure by printing
 * the stack trace and returning null or "" instead of throwing. resolveMediaUri maps a file path
 * to a MediaStore content URI.
 */
package com.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.calberio.ai.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class ImageStorage {

    /**
     * APP应用在外部存储的根目录
     *
     * @return 路径
     */
    public static File getAppDir(Context context) {
        // The result of mkdirs is not checked, so the File is returned whether or not the
        // directory could be created.
        File file = new File(context.getExternalFilesDir(""), context.getResources().getString(R.string.app_dirsname));
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;

    }

    /**
     * Points at the same file that saveLauncherIcon writes; only the parent folders are created
     * here, not the file itself.
     */
    public static String getLauncherIconPath(Context context) {
        File file = new File(getAppDir(context), "image/icon/" + "icon_launcher.png");
        if (!file.exists()) {
            file.getParentFile().mkdirs();
        }
        return file.getPath();
    }

    /**
     * Opens the content read-only through the ContentResolver and decodes it; any exception gives
     * null instead of a Bitmap.
     */
    public static Bitmap loadBitmap(Context context, Uri picUri) {
        try {
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(picUri, "r");
            Bitmap bmp = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor());
            pfd.close();
            return bmp;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 相机目录
     */
    public static File getCameraDir(Context context) {
        File file = new File(getImageDir(context), "camera");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * 在相机目录创建一个图像文件
     */
    public static File createCameraFile(Context context) {
        // Naming by the current time in milliseconds gives each call its own file, unless two
        // calls land in the same millisecond.
        String filename = new Date().getTime() + ".jpg";
        // Creates an empty file; a creation error is only printed, and the File is returned
        // anyway.
        File file = new File(getCameraDir(context), filename);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * 崩溃目录
     */
    public static File getCrashDir(Context context) {
        File file = new File(getAppDir(context), "crash");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    public static File getDownloadDir(Context context) {
        // java.io.File resolves the leading slash against the parent, so this gives
        // <app>/image/download.
        File file = new File(getAppDir(context), "/image/download");

        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * 照相获得的作业图片
     */
    public static File getHomeworkFile(Context context) {
        // The name is fixed, so each capture reuses and overwrites the same homework.jpg in the
        // camera folder.
        File file = new File(getCameraDir(context), "homework.jpg");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * 图片目录
     */
    public static File getImageDir(Context context) {
        File file = new File(getAppDir(context), "image");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    public static File getNetErrorDir(Context context) {
        File file = new File(getAppDir(context), "NetError");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * 把文件路径URI(file:///......)转换成媒体库URI(content://media/...)。
     *
     * @param context 上下文
     * @param fileUri 文件URI
     * @return 媒体库URI
     */
    public static Uri resolveMediaUri(Context context, Uri fileUri) {
        String path = fileUri.getEncodedPath();
        if (path == null) {
            return fileUri;
        }
        // MediaStore stores decoded paths in the DATA column, so the encoded form would not match.
        path = Uri.decode(path);

        ContentResolver cr = context.getContentResolver();
        StringBuffer buff = new StringBuffer();
        buff.append("(")
                .append(MediaStore.Images.ImageColumns.DATA)
                .append("=?")
                .append(")");
        // Looks up image rows whose DATA column equals the path and asks only for their _ID.
        Cursor cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.ImageColumns._ID},
                buff.toString(), new String[]{path}, null);
        if (cur == null) {
            return fileUri;
        }
        int index = 0;
        // With several matching rows, the loop keeps the _ID of the last one; when there is no
        // match, index stays 0.
        for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
            index = cur.getInt(cur.getColumnIndex(MediaStore.Images.ImageColumns._ID));
        }
        cur.close();
        if (index != 0) {
            Uri uri_temp = Uri
                    .parse("content://media/external/images/media/" + index);
            if (uri_temp != null) {
                fileUri = uri_temp;
            }
        }
        return fileUri;
    }

    public static Uri getCameraPhotoUri(Context context) {
        return Uri.fromFile(new File(getCameraDir(context).getPath() + "/camera.jpg"));
    }

    /**
     * 学校广告目录
     */
    public static File getSchoolDir(Context context) {
        // AdvertiseLoader downloads into this folder and empties it before each download, so
        // nothing else should be kept here.
        File file = new File(getImageDir(context), "school");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    public static void saveLauncherIcon(Context context, Bitmap bmp) {
        // Adding the File to a string uses its path, giving <app>/image/icon.
        File fileDir = new File(getAppDir(context) + "/image/icon");

        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }

        File icon = new File(fileDir, "icon_launcher.png");

        try {
            icon.createNewFile();
            FileOutputStream fos = new FileOutputStream(icon);
            // PNG is lossless and Bitmap.compress ignores the quality value for it; an existing
            // icon is overwritten.
            bmp.compress(Bitmap.CompressFormat.PNG, 50, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存fps图片
     *
     * @param context 上下文
     * @param bmp     图片
     */
    public static File saveFpsImage(Context context, Bitmap bmp) {
        File fileDir = new File(getAppDir(context), "/image/fps");

        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }

        // The millisecond timestamp in the name keeps earlier captures from being overwritten.
        File icon = new File(fileDir, "fps_" + System.currentTimeMillis() + ".jpg");

        try {
            icon.createNewFile();
            FileOutputStream fos = new FileOutputStream(icon);
            bmp.compress(Bitmap.CompressFormat.PNG, 50, fos);
            fos.flush();
            fos.close();

            // On success the new File is returned; any file error falls through to return null.
            return icon;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 保存图片
     *
     * @param context  上下文
     * @param bmp      图片
     * @param fileName 文件名
     * @return 文件路径
     */
    public static String saveImage(Context context, Bitmap bmp, String fileName) {
        if (bmp == null) {
            return "";
        }
        File fileDir = new File(getAppDir(context), "image");

        if (!fileDir.exists()) {
            // mkdir creates one level only; that is enough because getAppDir has already created
            // the parent.
            fileDir.mkdir();
        }

        // fileName is used as given, so a name that already exists is overwritten.
        File icon = new File(fileDir, fileName);
        String result = "";
        try {
            icon.createNewFile();
            FileOutputStream fos = new FileOutputStream(icon);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
            // The path is set only after the write and close succeed, so "" signals a null bitmap
            // or a failed write.
            result = icon.getPath();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static File saveVodImage(Context context, Bitmap bmp) {
        File fileDir = new File(getAppDir(context), "/image/vod");

        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }

        // Mirrors saveFpsImage, with the vod_ prefix and the vod folder; it returns null on a file
        // error.
        File icon = new File(fileDir, "vod_" + System.currentTimeMillis() + ".jpg");

        try {
            icon.createNewFile();
            FileOutputStream fos = new FileOutputStream(icon);
            bmp.compress(Bitmap.CompressFormat.PNG, 50, fos);
            fos.flush();
            fos.close();

            return icon;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

}
