/*
 * Implements PictureSelector's CompressFileEngine by handing the chosen Uris to Luban. Luban
 * writes compressed copies into the app's cache directory and reports each file through the
 * listener. Each report is passed to PictureSelector's callback, keyed by the source path.
 * PictureSelector uses that key to match each result to the picked item.
 */
package com.calberio.ai.photoalbum;

import android.content.Context;
import android.net.Uri;

import com.luck.picture.lib.engine.CompressFileEngine;
import com.luck.picture.lib.interfaces.OnKeyValueResultCallbackListener;

import java.io.File;
import java.util.ArrayList;

import top.zibin.luban.Luban;
import top.zibin.luban.OnNewCompressListener;

/**
 * PictureSelector's compress step, on Luban: pictures over 100 KB are shrunk into the cache;
 * a picture that fails keeps its original (a null result).
 */
public class ImageCompressEngine implements CompressFileEngine {
    @Override
    public void onStartCompress(Context context, ArrayList<Uri> source, OnKeyValueResultCallbackListener call) {
        // Luban receives the whole list at once, and results come back one source at a time
        // through the listener.
        Luban.with(context).load(source).ignoreBy(100)
                .setTargetDir(context.getCacheDir().getAbsolutePath())
                .setCompressListener(new OnNewCompressListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(String srcPath, File compressFile) {
                        // The callback may be null, so each reply is guarded and simply dropped
                        // when no one listens.
                        if (call != null) {
                            // The value is the compressed file's absolute path, which
                            // PictureSelector takes as the compressed result for srcPath.
                            call.onCallback(srcPath, compressFile.getAbsolutePath());
                        }
                    }

                    @Override
                    public void onError(String srcPath, Throwable e) {
                        if (call != null) {
                            // A null value for srcPath tells PictureSelector that this item has no
                            // compressed copy.
                            call.onCallback(srcPath, null);
                        }
                    }
                }).launch();
    }
}
