package com.utils.videoupload;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the cloud video publishing service, which cannot be reached here: a publish
 * stores a copy of the video in the app's files ("vod" folder) on a background thread, reports
 * progress per chunk and ends with the stored copy's URL. A publish without a signature, or of a
 * file that cannot be read, ends with an error code.
 */
public class TXUGCPublish {

    public static final int ERR_SIGNATURE = 1001;
    public static final int ERR_FILE = 1002;

    private final Context context;
    private final String customKey;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TXUGCPublishTypeDef.ITXVideoPublishListener listener;

    public TXUGCPublish(Context context, String customKey) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.customKey = customKey;
    }

    // Sets the listener of the next publish.
    public void setListener(TXUGCPublishTypeDef.ITXVideoPublishListener listener) {
        this.listener = listener;
    }

    // Starts a publish.
    public void publishVideo(final TXUGCPublishTypeDef.TXPublishParam params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                publish(params);
            }
        }).start();
    }

    private void publish(TXUGCPublishTypeDef.TXPublishParam params) {
        final TXUGCPublishTypeDef.TXPublishResult result = new TXUGCPublishTypeDef.TXPublishResult();
        File source = params == null || params.videoPath == null ? null : new File(params.videoPath);
        if (params == null || TextUtils.isEmpty(params.signature)) {
            result.retCode = ERR_SIGNATURE;
        } else if (source == null || !source.canRead()) {
            result.retCode = ERR_FILE;
        } else {
            File dir = new File(context.getFilesDir(), "vod");
            dir.mkdirs();
            File target = new File(dir, customKey + "_" + System.currentTimeMillis() + "_" + source.getName());
            final long total = source.length();
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[64 * 1024];
                long done = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    final long uploaded = done;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onPublishProgress(uploaded, total);
                            }
                        }
                    });
                }
                result.retCode = 0;
                result.videoURL = Uri.fromFile(target).toString();
            } catch (Exception e) {
                e.printStackTrace();
                target.delete();
                result.retCode = ERR_FILE;
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPublishComplete(result);
                }
            }
        });
    }

    private void post(Runnable runnable) {
        handler.post(runnable);
    }
}
