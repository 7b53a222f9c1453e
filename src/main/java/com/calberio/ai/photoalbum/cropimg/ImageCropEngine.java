/*
 * Implements PictureSelector's CropFileEngine with no crop screen. It decodes the source at a
 * reduced sample size and passes the bitmap through crop(). It writes the result as JPEG to
 * destinationUri and reports back by calling the fragment's onActivityResult directly, with the
 * request code it was given. Subclasses only replace crop(); decoding, writing and the result
 * extras stay here. Any exception along the way is reported as Crop.RESULT_CROP_ERROR with the
 * exception attached.
 */
package com.calberio.ai.photoalbum.cropimg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

import com.luck.picture.lib.config.Crop;
import com.luck.picture.lib.engine.CropFileEngine;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * PictureSelector's crop step: writes the picked picture, cropped, to the Uri PictureSelector
 * gives and hands the result back to the picker as a finished crop. This one keeps the whole
 * picture, scaled down to at most 2048 px a side.
 */
public class ImageCropEngine implements CropFileEngine {
    private static final int MAX_SIDE = 2048;

    @Override
    public void onStartCrop(Fragment fragment, Uri srcUri, Uri destinationUri, ArrayList<String> dataSource, int requestCode) {
        Context context = fragment.requireContext();
        Intent result = new Intent();
        try {
            // crop() receives the already scaled-down bitmap, so a subclass works in its sizes,
            // not in the original file's.
            Bitmap bitmap = crop(decode(context, srcUri));
            try (OutputStream out = context.getContentResolver().openOutputStream(destinationUri)) {
                // The stream is closed by try-with-resources before the result is sent, so the
                // file is complete when the picker reads it.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            result.putExtra(MediaStore.EXTRA_OUTPUT, destinationUri);
            result.putExtra(Crop.EXTRA_OUTPUT_IMAGE_WIDTH, bitmap.getWidth());
            result.putExtra(Crop.EXTRA_OUTPUT_IMAGE_HEIGHT, bitmap.getHeight());
            // The ratio comes from the written bitmap. For example, 1024 x 768 gives about 1.333.
            result.putExtra(Crop.EXTRA_OUTPUT_CROP_ASPECT_RATIO, bitmap.getWidth() / (float) bitmap.getHeight());
            // The result is delivered on the calling thread before onStartCrop returns.
            fragment.onActivityResult(requestCode, Activity.RESULT_OK, result);
        } catch (Exception e) {
            // Failures such as a Uri that cannot be opened or a picture that cannot be decoded end
            // up here.
            result.putExtra(Crop.EXTRA_ERROR, e);
            fragment.onActivityResult(requestCode, Crop.RESULT_CROP_ERROR, result);
        }
    }

    /** The part of the picture to keep. */
    protected Bitmap crop(Bitmap bitmap) {
        return bitmap;
    }

    private static Bitmap decode(Context context, Uri uri) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the picture's size and no pixels.
        options.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        options.inSampleSize = 1;
        // The sample size grows in powers of two. Example: a 4000 x 3000 picture gives 4000 / 1 >
        // 2048, then 4000 / 2 = 2000, which stops at 2 and decodes 2000 x 1500.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        // The stream is opened again because the first pass has already used up the previous one.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            // If the picture cannot be read, this null bitmap raises the error instead of passing
            // null to crop().
            if (bitmap == null) {
                throw new IllegalArgumentException("Cannot decode " + uri);
            }
            return bitmap;
        }
    }
}
