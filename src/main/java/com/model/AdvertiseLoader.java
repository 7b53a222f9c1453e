/*
 * Downloads one file from a URL into the school directory on a background thread, then finishes it
 * on the UI thread. doInBackground empties that directory, streams the response into "<name>.tmp"
 * and records the outcome in succ and tempPath. onPostExecute reads that state afterwards: on
 * success it renames the file without the ".tmp" suffix and stores the final path in
 * AppPreferenceStore, otherwise it deletes the partial file. A returned -1 means a temp file
 * already existed and was left untouched.
 */
package com.model;

import android.content.Context;
import android.os.AsyncTask;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.utilslibrary.CodecUtils;

public class AdvertiseLoader extends AsyncTask {
    private Context context;
    private String tempPath;
    private boolean succ = false;

    public AdvertiseLoader(Context context) {
        this.context = context;
    }

    /**
     * Returns CodecUtils' decoding of str, or str unchanged when decoding throws, so a caller gets
     * a string back either way.
     */
    public static String decodeSafely(String str) {
        try {
            return CodecUtils.decode(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes each entry directly inside the school directory so that only the new download
     * remains; listFiles gives null when the path cannot be listed, and that case is skipped.
     */
    public void clearSchoolDir() {
        File dir = ImageStorage.getSchoolDir(context);
        if (dir != null && dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null && files.length > 0) {

                for (File f : files
                        ) {
                    f.delete();
                }

            }
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        clearSchoolDir();
        HttpURLConnection conn = null;
        InputStream inStream = null;
        FileOutputStream outStream = null;
        try {

            // params[0] is the base file name and params[1] the URL string; a non-String URL or
            // any network or file error lands in the catch and leaves succ false.
            tempPath = ImageStorage.getSchoolDir(context).getPath() + "/" + params[0] + ".tmp";
            File tmp = new File(tempPath);
            if (tmp.exists()) {
                // The boxed -1 tells onPostExecute to skip this run, so a temp file that survived
                // the clearing is neither renamed nor deleted.
                return -1;
            }
            conn = (HttpURLConnection) new URL((String) params[1]).openConnection();
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(30 * 1000);
            conn.setRequestMethod("GET");
            inStream = conn.getInputStream();
            if (!tmp.exists()) {
                tmp.createNewFile();
            }
            outStream = new FileOutputStream(tmp);
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
            }
            outStream.flush();
            // closeQuietly in the finally block repeats these closes, which also covers the paths
            // where an exception skips them.
            outStream.close();
            inStream.close();
            succ = true;
        } catch (Exception e) {
            succ = false;
        } finally {
            closeQuietly(outStream);
            closeQuietly(inStream);
            if (conn != null) {
                conn.disconnect();
            }
        }
        // The name is returned even after a failure; onPostExecute judges the outcome by succ, not
        // by this value.
        return params[0];
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        // tempPath is still null if an exception came before it was set.
        if (tempPath == null || (o instanceof Integer && ((Integer) o) == -1)) {
            return;
        }
        File tmp = new File(tempPath);
        if (!tmp.exists()) {
            return;
        }
        if (succ) {
            // Strips the trailing ".tmp" suffix. For example, "ad1.tmp"
            // becomes "ad1".
            String filePath = tempPath.substring(0, tempPath.length() - ".tmp".length());
            File renameFile = new File(filePath);
            tmp.renameTo(renameFile);
            AppPreferenceStore.saveSchoolAdFileName(context, new File(filePath).getPath());
        } else {
            tmp.delete();
        }

    }

}
