/*
 * Manages files in a root directory that initRootDir sets from ImageStorage's camera directory.
 * Every other method reads the static rootDir, so initRootDir must run first; otherwise paths
 * resolve against an empty root. saveBitmap writes JPEG files there and creates the directory when
 * it is missing, while clearRootDir and deleteDir remove its contents recursively.
 */
package com.calberio.ai.photoalbum;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.model.ImageStorage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

    private static Context appContext;

    public static String rootDir = "";


    /**
     * Joins rootDir and filename by plain string concatenation without adding a separator, so an
     * empty filename yields the root directory itself. The storage-state check does not change the
     * File that is returned.
     */
    public static File getFileInRoot(String filename) throws IOException {
        File target = new File(rootDir + filename);

            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {


            } else {

            }

        return target;
    }

    public static void deleteFile(String filename) {
        File target = new File(rootDir + filename);
        if (target.isFile()) {
            target.delete();
        }

        if (target.exists()) {

        }
    }

    /**
     * Deletes files directly, hands subdirectories to deleteDir, then removes the root directory
     * itself, so the next saveBitmap has to recreate it.
     */
    public static void clearRootDir() {
        File root = new File(rootDir);
        if (root.exists() && root.isDirectory()) {
            for (File file : root.listFiles()) {
                if (file.isFile()) {
                    file.delete();
                }else if(file.isDirectory()){
                    deleteDir(file);
                }
            }
            root.delete();
        }
    }

    // Deletes a directory together with everything inside it
    private static void deleteDir(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDir(child);
                } else {
                    child.delete();
                }
            }
        }
        dir.delete();
    }

    /**
     * Returns false both when the path does not exist and when checking it throws.
     */
    public static boolean pathExists(String path){
        boolean flag = false;
        try {
            File dirs = new File(path);
            flag = dirs.exists();

        } catch (Exception ex) {

            return false;
        }

        if(flag == false){
            return false;
        }

        return true;
    }

    public static boolean existsInRoot(String filename) {
        File target = new File(rootDir + filename);
        if (target.isFile()) {
        }
        return target.exists();
    }

    public static void saveBitmap(Bitmap bitmap, String filename) {
        try {
            // existsInRoot("") tests the root directory itself, and mkdirs also creates any
            // missing parent directories.
            if(!existsInRoot("")){
                getFileInRoot("").mkdirs();
            }
            // Unlike the helpers above, this uses the two-argument File constructor, which inserts
            // a separator, so "a" becomes rootDir/a.JPEG.
            File file = new File(rootDir, filename + ".JPEG");
            if (file.exists())
                file.delete();
            FileOutputStream out = new FileOutputStream(file);
            // Quality 90. Stream errors are printed rather than thrown, so callers get no signal
            // that saving failed.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();

        } catch (FileNotFoundException fe) {
            fe.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void initRootDir(Context context) {
        appContext = context;

        File file = ImageStorage.getCameraDir(context);
        rootDir = file.getAbsolutePath();

    }
}
