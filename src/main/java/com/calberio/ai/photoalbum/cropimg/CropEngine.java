package com.calberio.ai.photoalbum.cropimg;

import android.graphics.Bitmap;

/**
 * The avatar crop: the centred square of the picture.
 */
public class CropEngine extends ImageCropEngine {
    @Override
    protected Bitmap crop(Bitmap bitmap) {
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
    }
}
