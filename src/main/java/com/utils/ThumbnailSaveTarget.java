/*
 * Receives a Glide-decoded bitmap, saves it as a JPEG in the thumbnail folder and reports the file
 * path to a PictureSelector callback under the given key. The delivered flag keeps onLoadCleared
 * from reporting an empty path once a result has been delivered. If the load is cleared first, the
 * key gets an empty path.
 */
package com.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.luck.picture.lib.interfaces.OnKeyValueResultCallbackListener;
import com.luck.picture.lib.utils.PictureFileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class ThumbnailSaveTarget extends CustomTarget<Bitmap> {
    final OnKeyValueResultCallbackListener resultListener;
    final String key;
    final Context context;
    private boolean delivered;

    ThumbnailSaveTarget(Context context, OnKeyValueResultCallbackListener listener, String key) {
        this.context = context;
        this.resultListener = listener;
        this.key = key;
    }

    @Override
    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Compresses in memory at JPEG quality 60 before any file is created.
        resource.compress(Bitmap.CompressFormat.JPEG, 60, bos);
        FileOutputStream fos = null;
        String thumbnailPath = null;
        try {
            String thumbnailDir = PictureSelectorHelper.getThumbnailDir(context);
            // createTempFile inserts a unique part between prefix and suffix, so each thumbnail
            // gets its own thumbnails_*.jpg file.
            File file = File.createTempFile("thumbnails_", ".jpg", new File(thumbnailDir));
            fos = new FileOutputStream(file);
            fos.write(bos.toByteArray());
            fos.flush();
            thumbnailPath = file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            PictureFileUtils.close(fos);
            PictureFileUtils.close(bos);
        }
        // The callback runs even when writing failed, and in that case the path passed is null.
        delivered = true;
        if (resultListener != null) {
            resultListener.onCallback(key, thumbnailPath);
        }
    }

    @Override
    public void onLoadCleared(@Nullable Drawable drawable) {
        if (resultListener != null && !delivered) {
            delivered = true;
            resultListener.onCallback(key, "");
        }
    }
}
