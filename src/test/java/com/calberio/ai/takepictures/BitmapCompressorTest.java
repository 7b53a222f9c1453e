package com.calberio.ai.takepictures;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Random;

/**
 * The camera's frame-to-JPEG step: a frame over the size limit is saved at a lower quality, and
 * a missing frame is an error the camera screen reports.
 */
@RunWith(RobolectricTestRunner.class)
public class BitmapCompressorTest {
    @Test
    public void aBigFrameIsShrunkUnderTheLimit() {
        Bitmap frame = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Random random = new Random(1);
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 300; y++) {
                frame.setPixel(x, y, Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256)));
            }
        }
        byte[] full = BitmapCompressor.compress(frame, Integer.MAX_VALUE, 100);
        byte[] limited = BitmapCompressor.compress(frame, full.length / 2, 100);
        assertTrue(limited.length <= full.length / 2);
    }

    @Test
    public void noFrameIsAnError() {
        assertThrows(IllegalArgumentException.class, () -> BitmapCompressor.compress(null, 1024, 100));
    }
}
